/*
 * Declares the Retrofit calls for the self-care calendar and for recording take and perform
 * statuses; ApiManager.getAlarmService builds it on the shared client, so every call carries the
 * bearer token and JSON is parsed with snake_case field mapping.
 */
package kr.co.solvobex.spww.common.api;

import java.util.List;

import kr.co.solvobex.spww.common.model.PerformHistory;
import kr.co.solvobex.spww.common.model.SelfCareDay;
import kr.co.solvobex.spww.common.model.TakeHistory;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AlarmService {
  /**
   * Returns one SelfCareDay per entry for the month chosen by the year and month query parameters.
   */
  @GET("me/alarms")
  Call<List<SelfCareDay>> fetchSelfCareCalendar(@Query("year") int year, @Query("month") int month);

  @GET("me/alarms/day")
  Call<SelfCareDay> fetchSelfCareDay(@Query("date") String date);

  @FormUrlEncoded
  @POST("me/alarms/takes/{id}")
  Call<TakeHistory> editTakeHistory(@Path("id") int id, @Field("take_status") String takeStatus);

  /**
   * Sends all four statuses in one form post; Retrofit leaves out any field whose value is null.
   */
  @FormUrlEncoded
  @POST("me/alarms/performs/{id}")
  Call<PerformHistory> editPerformHistory(@Path("id") int id,
      @Field("rest_perform_status") String restPerformStatus,
      @Field("nutrition_perform_status") String nutritionPerformStatus,
      @Field("workout_perform_status") String workoutPerformStatus,
      @Field("stress_relieve_perform_status") String stressRelievePerformStatus);
}
