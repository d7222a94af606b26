/*
 * Record of four self-care outcomes, rest, nutrition, exercise and stress, each kept as a status
 * string next to its name. The four is...Performed methods map those strings to a tri-state
 * Boolean: true for PERFORM, false for NOT_PERFORM, and null for empty or any other value,
 * including NONE. clone copies the three Date fields as well, so a copy can be changed without
 * touching the original's dates.
 */
package kr.co.solvobex.spww.common.model;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class PerformHistory implements Serializable, Cloneable
{
    private static final long serialVersionUID = -3918712750929251416L;

    public final static String STATUS_NONE = "NONE";
    public final static String STATUS_NOT_PERFORM = "NOT_PERFORM";
    public final static String STATUS_PERFORM = "PERFORM";

    public int id;
    public int alarmId;
    public String restName;
    public String restPerformStatus;
    public String nutritionName;
    public String nutritionPerformStatus;
    @SerializedName("workout_name")
    public String exerciseName;
    @SerializedName("workout_perform_status")
    public String exercisePerformStatus;
    @SerializedName("stress_relieve_name")
    public String stressName;
    @SerializedName("stress_relieve_perform_status")
    public String stressPerformStatus;
    @SerializedName("alarm_term")
    public int selfCareNotificationIntervalHour;
    public Date alarmTermStartAt;
    public Date alarmTermEndAt;
    public Date alarmAt;

    /**
     * super.clone copies the object shallowly, then each Date is cloned because Date is mutable.
     * All three Date fields must be non-null: a null one throws NullPointerException, which the
     * CloneNotSupportedException handler does not catch.
     */
    public Object clone()
    {
        PerformHistory clonedPerformHistory = null;
        try
        {
            clonedPerformHistory = (PerformHistory)super.clone();
            clonedPerformHistory.alarmTermStartAt = (Date)this.alarmTermStartAt.clone();
            clonedPerformHistory.alarmTermEndAt = (Date)this.alarmTermEndAt.clone();
            clonedPerformHistory.alarmAt = (Date)this.alarmAt.clone();
        }
        catch(CloneNotSupportedException e)
        {
            Log.e("PerformHistory", "Clone failed", e);
        }
        return clonedPerformHistory;
    }

    /**
     * Returns Boolean rather than boolean so null can mean no answer; e.g. "perform" gives true
     * because the match ignores case, "NOT_PERFORM" gives false, and "NONE" or "" gives null.
     */
    public Boolean isRestPerformed()
    {
        // TextUtils.isEmpty covers both null and "", so the equalsIgnoreCase calls below never run
        // on a null status.
        if(!TextUtils.isEmpty(restPerformStatus))
        {
            if(restPerformStatus.equalsIgnoreCase(STATUS_PERFORM))
            {
                return true;
            }
            else if(restPerformStatus.equalsIgnoreCase(STATUS_NOT_PERFORM))
            {
                return false;
            }
        }

        return null;
    }

    /**
     * Same tri-state mapping, applied to nutritionPerformStatus.
     */
    public Boolean isNutritionPerformed()
    {
        if(!TextUtils.isEmpty(nutritionPerformStatus))
        {
            if(nutritionPerformStatus.equalsIgnoreCase(STATUS_PERFORM))
            {
                return true;
            }
            else if(nutritionPerformStatus.equalsIgnoreCase(STATUS_NOT_PERFORM))
            {
                return false;
            }
        }

        return null;
    }

    /**
     * Same tri-state mapping, applied to exercisePerformStatus.
     */
    public Boolean isExercisePerformed()
    {
        if(!TextUtils.isEmpty(exercisePerformStatus))
        {
            if(exercisePerformStatus.equalsIgnoreCase(STATUS_PERFORM))
            {
                return true;
            }
            else if(exercisePerformStatus.equalsIgnoreCase(STATUS_NOT_PERFORM))
            {
                return false;
            }
        }

        return null;
    }

    /**
     * Same tri-state mapping, applied to stressPerformStatus.
     */
    public Boolean isStressPerformed()
    {
        if(!TextUtils.isEmpty(stressPerformStatus))
        {
            if(stressPerformStatus.equalsIgnoreCase(STATUS_PERFORM))
            {
                return true;
            }
            else if(stressPerformStatus.equalsIgnoreCase(STATUS_NOT_PERFORM))
            {
                return false;
            }
        }

        return null;
    }
}
