/*
 * Process-wide user state held in a lazily created singleton: approval status, notification
 * settings, today's pending histories and three survey steps. The constructor loads the access
 * token from default SharedPreferences, saveAccessToken writes it back, and isAuthorized tests it.
 * setFromUser copies another User's fields into this one, deep-copying the mutable members. The
 * survey methods compute when steps two and three open, counting days from the first survey's
 * completion.
 */
package kr.co.solvobex.spww.common.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.solvobex.spww.common.SPWWApp;

import org.joda.time.DateTime;

public class User implements Serializable
{
    private static final long serialVersionUID = -5736823457517335005L;
    private static final String ACCESS_TOKEN_PREFERENCES_KEY = "access_token";

    public static final String STATUS_WAITING = "WAITING";
    public static final String STATUS_DISAPPROVED = "DISAPPROVED";
    public static final String STATUS_APPROVED = "APPROVED";

    public final static String SURVEY_STATUS_TODO = "TODO";
    public final static String SURVEY_STATUS_DOING = "DOING";
    public final static String SURVEY_STATUS_DONE = "DONE";

    private static User instance;

    /**
     * Not synchronized; the first call builds the instance and reads the stored token through
     * SPWWApp's global context, and later calls reuse that instance.
     */
    public static User getInstance()
    {
        if(instance == null)
        {
            instance = new User();
        }

        return instance;
    }

    /**
     * Kept in memory and mirrored in SharedPreferences under access_token; setFromUser does not
     * copy it.
     */
    public String accessToken;

    public int id = 0;
    public String status = STATUS_WAITING;
    public String disapprovedReason = "";
    public Date lastMenstruationAt = null;
    @SerializedName("current_alarm")
    public NotificationSetting currentNotificationSetting = null;
    @SerializedName("next_alarm")
    public NotificationSetting nextNotificationSetting = null;
    @SerializedName("not_performed_today")
    public List<PerformHistory> performHistoriesTodo = new ArrayList<PerformHistory>();
    @SerializedName("not_take_today")
    public TakeHistory takeHistoryTodo = null;

    @SerializedName("survey_1_status")
    public String survey1Status = SURVEY_STATUS_TODO;
    @SerializedName("survey_1_completed_at")
    public Date survey1CompletedAt = null;

    @SerializedName("survey_2_status")
    public String survey2Status = SURVEY_STATUS_TODO;
    @SerializedName("survey_2_completed_at")
    public Date survey2CompletedAt = null;

    @SerializedName("survey_3_status")
    public String survey3Status = SURVEY_STATUS_TODO;
    @SerializedName("survey_3_completed_at")
    public Date survey3CompletedAt = null;

    /**
     * Days after survey 1's completion before steps 2 and 3 open; setFromUser does not copy these,
     * so they keep these defaults unless assigned directly.
     */
    public int survey2OpenDays = 14;
    public int survey3OpenDays = 28;

    private User()
    {
        load();
    }

    /**
     * Ints and Strings are assigned directly; Dates, notification settings, the perform list and
     * the take history are cloned so later changes to the source do not reach this object.
     * accessToken and the open-day counts are left untouched.
     */
    public void setFromUser(User user)
    {
        this.id = user.id;
        this.status = user.status;
        this.disapprovedReason = user.disapprovedReason;

        if(user.lastMenstruationAt != null)
        {
            this.lastMenstruationAt = (Date)user.lastMenstruationAt.clone();
        }
        else
        {
            this.lastMenstruationAt = null;
        }

        if(user.currentNotificationSetting != null)
        {
            this.currentNotificationSetting = (NotificationSetting)user.currentNotificationSetting.clone();
        }
        else
        {
            this.currentNotificationSetting = null;
        }

        if(user.nextNotificationSetting != null)
        {
            this.nextNotificationSetting = (NotificationSetting)user.nextNotificationSetting.clone();
        }
        else
        {
            this.nextNotificationSetting = null;
        }

        if(user.performHistoriesTodo != null)
        {
            this.performHistoriesTodo = new ArrayList<PerformHistory>();

            PerformHistory clonedPerformHistory;
            for(PerformHistory performHistory : user.performHistoriesTodo)
            {
                clonedPerformHistory = (PerformHistory)performHistory.clone();
                // PerformHistory.clone returns null if cloning fails, so such entries are skipped
                // rather than added.
                if(clonedPerformHistory != null)
                {
                    this.performHistoriesTodo.add(clonedPerformHistory);
                }
            }
        }
        else
        {
            // A null source list becomes an empty list, so this method never leaves
            // performHistoriesTodo null.
            this.performHistoriesTodo = new ArrayList<PerformHistory>();
        }

        if(user.takeHistoryTodo != null)
        {
            this.takeHistoryTodo = (TakeHistory)user.takeHistoryTodo.clone();
        }
        else
        {
            this.takeHistoryTodo = null;
        }

        this.survey1Status = user.survey1Status;
        if(user.survey1CompletedAt != null)
        {
            this.survey1CompletedAt = (Date)user.survey1CompletedAt.clone();
        }
        else
        {
            this.survey1CompletedAt = null;
        }

        this.survey2Status = user.survey2Status;
        if(user.survey2CompletedAt != null)
        {
            this.survey2CompletedAt = (Date)user.survey2CompletedAt.clone();
        }
        else
        {
            this.survey2CompletedAt = null;
        }

        this.survey3Status = user.survey3Status;
        if(user.survey3CompletedAt != null)
        {
            this.survey3CompletedAt = (Date)user.survey3CompletedAt.clone();
        }
        else
        {
            this.survey3CompletedAt = null;
        }
    }

    private void load()
    {
        // A missing key yields the "" default, so isAuthorized returns false until a token is
        // saved.
        accessToken = PreferenceManager.getDefaultSharedPreferences(SPWWApp.getGlobalContext()).getString(ACCESS_TOKEN_PREFERENCES_KEY, "");
    }

    public void saveAccessToken(String token)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SPWWApp.getGlobalContext()).edit();
        // A null or empty token removes the stored key and nulls the field, so isAuthorized then
        // returns false.
        if(TextUtils.isEmpty(token))
        {
            editor.remove(ACCESS_TOKEN_PREFERENCES_KEY);
            accessToken = null;
        }
        else
        {
            editor.putString(ACCESS_TOKEN_PREFERENCES_KEY, token);
            accessToken = token;
        }
        // apply writes to disk asynchronously; the field is already updated above, so reads
        // through this object see the new token at once.
        editor.apply();
    }

    public boolean isAuthorized()
    {
        return !TextUtils.isEmpty(accessToken);
    }

    /**
     * Opens only after survey 1 is done and while survey 2 is not; e.g. survey 1 completed at
     * 15:00 on day D with the default 14 days gives an opening date of midnight starting day D+14,
     * and any moment strictly after it counts as open.
     */
    public boolean isSurvey2Opened()
    {
        if(survey1CompletedAt == null)
        {
            return false;
        }

        if(survey2CompletedAt != null)
        {
            return false;
        }

        return new DateTime().isAfter(getSurvey2OpenedDate());
    }

    public DateTime getSurvey2OpenedDate()
    {
        if(survey1CompletedAt == null)
        {
            return null;
        }

        // Adds the day count, then truncates to the start of that day in the default time zone, so
        // the time of day of completion does not shift the opening.
        return new DateTime(survey1CompletedAt).plusDays(survey2OpenDays).withTimeAtStartOfDay();
    }

    /**
     * Requires surveys 1 and 2 completed and survey 3 not yet; the opening date still counts from
     * survey 1's completion, not from survey 2's.
     */
    public boolean isSurvey3Opened()
    {
        if(survey1CompletedAt == null || survey2CompletedAt == null)
        {
            return false;
        }

        if(survey3CompletedAt != null)
        {
            return false;
        }

        return new DateTime().isAfter(getSurvey3OpenedDate());
    }

    /**
     * Same calculation as getSurvey2OpenedDate but with survey3OpenDays, so with the defaults step
     * 3 opens 28 days after survey 1's completion date, 14 days after step 2 opens.
     */
    public DateTime getSurvey3OpenedDate()
    {
        if(survey1CompletedAt == null)
        {
            return null;
        }

        return new DateTime(survey1CompletedAt).plusDays(survey3OpenDays).withTimeAtStartOfDay();
    }
}
