/*
 * Declares the lesson calls: the list, one lesson by id, and marking a lesson as done.
 */
package kr.co.solvobex.spww.common.api;

import java.util.List;

import kr.co.solvobex.spww.common.model.Lesson;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface LessonService {
  @GET("me/lessons")
  Call<List<Lesson>> fetchLessonList();

  @GET("me/lessons/{lesson_id}")
  Call<Lesson> fetchLessonDetail(@Path("lesson_id") int lessonId);

  /**
   * Marks completion with a bodiless GET, so only success or failure matters to the caller.
   */
  @GET("me/lessons/{lesson_id}/completed")
  Call<Void> completeLesson(@Path("lesson_id") int lessonId);
}
