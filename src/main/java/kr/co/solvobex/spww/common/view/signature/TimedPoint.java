package kr.co.solvobex.spww.common.view.signature;

/**
 * One touch point of a signature stroke and the time it was taken.
 */
public class TimedPoint {
    final float x;
    final float y;
    final long timestamp;

    TimedPoint(float x, float y, long timestamp) {
        this.x = x;
        this.y = y;
        this.timestamp = timestamp;
    }
}
