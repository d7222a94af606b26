/*
 * Holds the four points of one cubic Bezier segment and estimates its length from the curve
 * itself. It samples the curve at eleven evenly spaced t values, 0, 0.1, …, 1, and sums the
 * straight-line distances between consecutive samples. set overwrites the points in place and
 * returns the same instance, so one object can be reused for successive segments.
 */
package kr.co.solvobex.spww.common.view.signature;

public class Bezier {
    TimedPoint startPoint;
    TimedPoint control1;
    TimedPoint control2;
    TimedPoint endPoint;


    public Bezier set(TimedPoint startPoint, TimedPoint control1, TimedPoint control2, TimedPoint endPoint) {
        this.startPoint = startPoint;
        this.control1 = control1;
        this.control2 = control2;
        this.endPoint = endPoint;
        return this;
    }
    float calculateLength() {
        double previousX = 0.0d;
        double previousY = 0.0d;
        int i = 0;
        float length = 0.0f;
        // Eleven samples give ten chords, and i = 0 only records the first point. For example,
        // with start and control1 at (0,0) and control2 and end at (30,40), the curve stays on
        // that line and the sum is 50.
        while (i <= 10) {
            double x = calculatePoint((float) i / 10.0f, this.startPoint.x, this.control1.x, this.control2.x, this.endPoint.x);
            double y = calculatePoint(((float) i) / 10.0f, this.startPoint.y, this.control1.y, this.control2.y, this.endPoint.y);
            if (i > 0) {
                double dx = x - previousX;
                double dy = y - previousY;
                length = (float) (length + Math.sqrt(dx * dx + dy * dy));
            }
            i++;
            previousY = y;
            previousX = x;
        }
        return length;
    }

    /**
     * Evaluates one coordinate of the cubic Bezier curve at t.
     */
    private double calculatePoint(final float t, final float p0, final float p1,
            final float p2, final float p3) {
        // Uses the Bernstein form of the cubic. At t = 0.5 the weights of p0 to p3 are 1/8, 3/8,
        // 3/8 and 1/8, and they always sum to 1.
        return ((1.0 - t) * (1.0 - t) * (1.0 - t) * p0)
                + (3.0 * (1.0 - t) * (1.0 - t) * t * p1)
                + (3.0 * (1.0 - t) * t * t * p2)
                + (t * t * t * p3);
    }
}
