/*
 * Gson-mapped response carrying a message and two day counts read from survey_step2_open_days and
 * survey_step3_open_days.
 */
package kr.co.solvobex.spww.common.api.response;

import com.google.gson.annotations.SerializedName;

public class AppVersionResponse {
    public String message;

    @SerializedName("survey_step2_open_days")
    public int surveyStep2OpenDays;

    @SerializedName("survey_step3_open_days")
    public int surveyStep3OpenDays;
}
