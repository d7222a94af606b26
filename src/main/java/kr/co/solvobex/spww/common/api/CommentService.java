/*
 * Declares adding and deleting comments on talk posts.
 */
package kr.co.solvobex.spww.common.api;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CommentService {
  @FormUrlEncoded
  @POST("boards/talks/{id}/comments")
  Call<Void> addComment(@Path("id") int boardId, @Field("content") String content);

  @DELETE("boards/talks/comments/{id}")
  Call<Void> deleteComment(@Path("id") int commentId);
}
