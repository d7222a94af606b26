/*
 * Four per-category point values are averaged into one score, which is then banded into good, soso
 * or bad, each with a display color. The no-argument methods all route through getAveragePoint,
 * while the int overloads classify any given score by the same thresholds. The thresholds and
 * colors are non-final static fields, so changing one affects every instance.
 */
package kr.co.solvobex.spww.common.model;

import android.graphics.Color;

import java.io.Serializable;

public class Points implements Serializable
{
    private static final long serialVersionUID = 919047912448936693L;

    /**
     * Bands: 71 and up is good, 41 to 70 is soso, below 41 is bad.
     */
    public static int GOOD_POINT_MIN = 71;
    public static int SOSO_POINT_MIN = 41;
    public static int GOOD_POINT_COLOR = Color.parseColor("#4ab5ed");
    public static int SOSO_POINT_COLOR = Color.parseColor("#ffcb55");
    public static int BAD_POINT_COLOR = Color.parseColor("#ff8e84");

    public int restPerformPoint;
    public int nutritionPerformPoint;
    public int workoutPerformPoint;
    public int stressRelievePerformPoint;

    /**
     * Uses float division and rounds, then clamps to 0..100; e.g. 80, 75, 60 and 50 sum to 265,
     * 265 / 4 = 66.25 rounds to 66, which falls in the soso band.
     */
    public int getAveragePoint()
    {
        int average = Math.round(((float)restPerformPoint + (float)nutritionPerformPoint + (float)workoutPerformPoint + (float)stressRelievePerformPoint) / 4f);
        average = Math.max(0, Math.min(average, 100));
        return average;
    }

    public int getPointColor()
    {
        return getPointColor(getAveragePoint());
    }

    /**
     * Checks good first, then soso, otherwise bad, so each score maps to exactly one color; e.g.
     * 40 fails both checks and gets the bad color.
     */
    public int getPointColor(int point)
    {
        if(isGood(point))
        {
            return GOOD_POINT_COLOR;
        }

        if(isSoso(point))
        {
            return SOSO_POINT_COLOR;
        }

        return BAD_POINT_COLOR;
    }

    public boolean isGood()
    {
        return isGood(getAveragePoint());
    }

    public boolean isGood(int point)
    {
        return (point >= GOOD_POINT_MIN);
    }

    public boolean isSoso()
    {
        return isSoso(getAveragePoint());
    }

    public boolean isSoso(int point)
    {
        return (point >= SOSO_POINT_MIN && point < GOOD_POINT_MIN);
    }

    public boolean isBad()
    {
        return isBad(getAveragePoint());
    }

    public boolean isBad(int point)
    {
        return (point < SOSO_POINT_MIN);
    }
}
