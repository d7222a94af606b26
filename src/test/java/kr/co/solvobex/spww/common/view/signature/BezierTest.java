/*
 * Checks Bezier.calculateLength on three curves: a straight one, one collapsed to a single point,
 * and an arch.
 */
package kr.co.solvobex.spww.common.view.signature;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BezierTest {

    @Test
    public void lengthSumsTheChords() {
        // The control points sit evenly on the segment from (0,0) to (30,40), whose length is
        // sqrt(900 + 1600) = 50.
        Bezier line = new Bezier().set(new TimedPoint(0, 0, 0), new TimedPoint(10, 40 / 3f, 1),
                new TimedPoint(20, 80 / 3f, 2), new TimedPoint(30, 40, 3));
        assertEquals(50f, line.calculateLength(), 0.01f);
        TimedPoint p = new TimedPoint(5, 5, 0);
        assertEquals(0f, new Bezier().set(p, p, p, p).calculateLength(), 1e-4f);
        // A curve that bends away and back is longer than the chord between its ends.
        Bezier arch = new Bezier().set(new TimedPoint(0, 0, 0), new TimedPoint(0, 30, 1), new TimedPoint(30, 30, 2), new TimedPoint(30, 0, 3));
        assertEquals(true, arch.calculateLength() > 50f);
    }
}
