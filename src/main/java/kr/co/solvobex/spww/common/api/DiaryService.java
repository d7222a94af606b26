/*
 * Declares the diary calls: one day by date string, a month for the calendar, and a write call
 * that stores both entries.
 */
package kr.co.solvobex.spww.common.api;

import java.util.List;

import kr.co.solvobex.spww.common.api.response.DiaryResponse;
import kr.co.solvobex.spww.common.model.Diary;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DiaryService {
  @GET("diary/me/day")
  Call<DiaryResponse> getDiary(@Query("date") String date);

  @GET("diary/me")
  Call<List<Diary>> fetchDiaryCalendar(@Query("year") int year, @Query("month") int month);

  @FormUrlEncoded
  @POST("diary/me")
  Call<Void> writeDiary(@Field("me") String meDiary, @Field("baby") String babyDiary,
      @Field("written_at") String writtenAt);

}
