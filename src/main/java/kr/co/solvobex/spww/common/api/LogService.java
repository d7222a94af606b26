/*
 * Declares the usage-statistics calls; neither returns a body.
 */
package kr.co.solvobex.spww.common.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface LogService {
  @FormUrlEncoded
  @POST("statistics/research/usages")
  Call<Void> registerUsages(@Field("use_at") String useDate, @Field("duration") long useMillis);

  @GET("statistics/tutorial/more")
  Call<Void> logTutorialView();
}
