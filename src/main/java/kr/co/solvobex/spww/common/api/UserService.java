/*
 * Declares the calls for the current user: the survey upload, the profile fetch, device
 * registration and the alarm settings.
 */
package kr.co.solvobex.spww.common.api;

import kr.co.solvobex.spww.common.api.response.SurveyResponse;
import kr.co.solvobex.spww.common.model.NotificationSetting;
import kr.co.solvobex.spww.common.model.User;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UserService {
  /**
   * Multipart body: the survey step as a text part and the result as a file part.
   */
  @Multipart
  @POST("me/surveys")
  Call<SurveyResponse> completeSurvey(@Part("survey_step") RequestBody surveyStep,
      @Part MultipartBody.Part resultFile);

  @GET("me")
  Call<User> fetchMe();

  @FormUrlEncoded
  @POST("me/device")
  Call<Void> registerDevice(@Field("device_os") String deviceOs, @Field("device_name") String deviceName,
      @Field("device_system_version") String deviceSystemVersion, @Field("one_signal_player_id") String oneSignalPlayerId);

  /**
   * Posts to the same me/alarms path that AlarmService reads with GET. Two parameters differ from
   * their wire names: supplementCycle is sent as alarm_term and mealInterval as
   * supplement_take_term, so keep the annotations when renaming.
   */
  @FormUrlEncoded
  @POST("me/alarms")
  Call<NotificationSetting> updateNotificationSetting(
      @Field("rest_name") String restName,
      @Field("nutrition_name") String nutritionName,
      @Field("workout_name") String workoutName,
      @Field("stress_relieve_name") String stressRelieveName,
      @Field("alarm_term") int supplementCycle,
      @Field("supplement_take_term") String mealInterval,
      @Field("sleep_start_time") String sleepStartTime,
      @Field("sleep_end_time") String sleepEndTime);
}
