/*
 * Declares the board calls. The question list comes back whole, talks are fetched page by page,
 * and talks can be written, edited and deleted, while questions can only be written and read.
 */
package kr.co.solvobex.spww.common.api;

import java.util.List;

import kr.co.solvobex.spww.common.api.response.BoardResponse;
import kr.co.solvobex.spww.common.model.Article;
import kr.co.solvobex.spww.common.model.Board;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BoardService {
  @GET("boards/questions")
  Call<List<Board>> getBoardQuestions();

  /**
   * The page query picks a page of talks, which is wrapped in a BoardResponse rather than a plain
   * list.
   */
  @GET("boards/talks")
  Call<BoardResponse> getBoardTalks(@Query("page") int page);

  @GET("boards/questions/{id}")
  Call<Article> getQuestion(@Path("id") int boardId);

  @FormUrlEncoded
  @POST("boards/questions")
  Call<Void> writeQuestion(@Field("title") String title, @Field("content") String content);

  @GET("boards/talks/{id}")
  Call<Article> getTalk(@Path("id") int boardId);

  /**
   * Uses HTTP DELETE, whereas editTalk below changes a talk with a form POST to the same id path.
   */
  @DELETE("boards/talks/{id}")
  Call<Void> deleteTalk(@Path("id") int boardId);

  @FormUrlEncoded
  @POST("boards/talks")
  Call<Void> writeTalk(@Field("title") String title, @Field("content") String content);

  /**
   * Sends the same fields as writeTalk; only the id in the path marks it as an edit.
   */
  @FormUrlEncoded
  @POST("boards/talks/{id}")
  Call<Void> editTalk(@Path("id") int boardId, @Field("title") String title, @Field("content") String content);
}
