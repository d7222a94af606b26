/*
 * Notification schedule settings mapped from JSON by Gson, with three getters that turn stored
 * colon-separated time strings into Timepoint objects for the material date-time picker library.
 * clone gives a shallow copy, which is enough here because every field is an int or an immutable
 * String.
 */
package kr.co.solvobex.spww.common.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.io.Serializable;

public class NotificationSetting implements Serializable, Cloneable {
    private static final long serialVersionUID = -3643344121621346674L;

    public int id;
    public String restName;
    public String nutritionName;
    @SerializedName("supplement_take_term")
    public String nutritionTonicTime;
    @SerializedName("workout_name")
    public String exerciseName;
    @SerializedName("stress_relieve_name")
    public String stressName;
    @SerializedName("alarm_term")
    public int selfCareNotificationIntervalHour;
    public String sleepStartTime;
    public String sleepEndTime;

    /**
     * The class implements Cloneable, so super.clone does not throw here; the catch would log and
     * return null.
     */
    public Object clone() {
        NotificationSetting clonedNotificationSetting = null;
        try {
            clonedNotificationSetting = (NotificationSetting) super.clone();
        } catch (CloneNotSupportedException e) {
            Log.e("NotificationSetting", "Clone failed", e);
        }
        return clonedNotificationSetting;
    }

    /**
     * Parses the supplement_take_term string, e.g. "09:00" gives Timepoint(9, 0, 0).
     */
    public Timepoint getNutritionTonicTime() {
        return makeTimepoint(nutritionTonicTime);
    }

    public Timepoint getSleepStartTime() {
        return makeTimepoint(sleepStartTime);
    }

    public Timepoint getSleepEndTime() {
        return makeTimepoint(sleepEndTime);
    }

    /**
     * Splits on ':' and parses hour and minute, with an optional third seconds part; e.g. "07:30"
     * gives Timepoint(7, 30, 0) and "22:15:45" gives Timepoint(22, 15, 45). A null string throws
     * NullPointerException, a string without a colon throws ArrayIndexOutOfBoundsException at
     * temp[1], and non-numeric parts throw NumberFormatException.
     */
    private Timepoint makeTimepoint(String time) {
        String[] temp = time.split(":");
        int hour = Integer.parseInt(temp[0]);
        int min = Integer.parseInt(temp[1]);

        int sec = 0;
        if (temp.length > 2) {
            sec = Integer.parseInt(temp[2]);
        }

        Timepoint timepoint = new Timepoint(hour, min, sec);

        return timepoint;
    }
}
