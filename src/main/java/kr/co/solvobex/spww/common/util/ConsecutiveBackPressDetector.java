package kr.co.solvobex.spww.common.util;

import android.os.SystemClock;

/**
 * Tells a first back press from a second one that follows it within two seconds. A press after
 * that interval counts as a first press again.
 */
public class ConsecutiveBackPressDetector {

    private static final long SECOND_PRESS_INTERVAL_MILLIS = 2000;

    private Runnable onFirstBackPressListener;
    private Runnable onSecondBackPressListener;
    /**
     * -1 while no first press is waiting for its second one.
     */
    private long firstBackPressedAt = -1;

    public void setOnFirstBackPressListener(Runnable onFirstBackPressListener) {
        this.onFirstBackPressListener = onFirstBackPressListener;
    }

    public void setOnSecondBackPressListener(Runnable onSecondBackPressListener) {
        this.onSecondBackPressListener = onSecondBackPressListener;
    }

    public void onBackPressed() {
        long now = SystemClock.uptimeMillis();
        if (firstBackPressedAt >= 0 && now - firstBackPressedAt <= SECOND_PRESS_INTERVAL_MILLIS) {
            firstBackPressedAt = -1;
            if (onSecondBackPressListener != null) {
                onSecondBackPressListener.run();
            }
        } else {
            firstBackPressedAt = now;
            if (onFirstBackPressListener != null) {
                onFirstBackPressListener.run();
            }
        }
    }
}
