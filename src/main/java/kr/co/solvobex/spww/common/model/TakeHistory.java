/*
 * One take record for an alarm, holding a status string and an alarm time. isTaken maps the status
 * to a tri-state Boolean the same way PerformHistory does, and clone also copies the mutable
 * alarmAt Date.
 */
package kr.co.solvobex.spww.common.model;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class TakeHistory implements Serializable, Cloneable
{
    private static final long serialVersionUID = 407227399092356115L;

    public final static String STATUS_NONE = "NONE";
    public final static String STATUS_NOT_TAKE = "NOT_TAKE";
    public final static String STATUS_TAKE = "TAKE";

    public int id;
    public int alarmId;
    @SerializedName("take_status")
    public String status;
    public Date alarmAt;

    /**
     * alarmAt must be non-null; a null Date throws NullPointerException, which the
     * CloneNotSupportedException handler does not catch.
     */
    public Object clone()
    {
        TakeHistory clonedTakeHistory = null;
        try
        {
            clonedTakeHistory = (TakeHistory)super.clone();
            clonedTakeHistory.alarmAt = (Date)this.alarmAt.clone();
        }
        catch(CloneNotSupportedException e)
        {
            Log.e("TakeHistory", "Clone failed", e);
        }
        return clonedTakeHistory;
    }

    /**
     * Matching ignores case: TAKE gives true, NOT_TAKE gives false, and empty, null, NONE or any
     * other string gives null.
     */
    public Boolean isTaken()
    {
        if(!TextUtils.isEmpty(status))
        {
            if(status.equalsIgnoreCase(STATUS_TAKE))
            {
                return true;
            }
            else if(status.equalsIgnoreCase(STATUS_NOT_TAKE))
            {
                return false;
            }
        }

        return null;
    }
}
