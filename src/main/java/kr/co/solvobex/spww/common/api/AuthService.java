/*
 * Declares the phone-based sign-up and login calls; register and verifyAuthCode return an
 * AuthResponse.
 */
package kr.co.solvobex.spww.common.api;

import kr.co.solvobex.spww.common.api.response.AuthResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface AuthService {
  /**
   * Each text value must be wrapped in a RequestBody; the image part carries its own form name and
   * file data.
   */
  @Multipart
  @POST("auth/register")
  Call<AuthResponse> register(@Part("phone") RequestBody phone,
      @Part("nickname") RequestBody nickname,
      @Part("last_menstruation_date") RequestBody lastMenstruationDate,
      @Part MultipartBody.Part profileImageFile);

  /**
   * Returns no body, and is paired with verifyAuthCode, which posts the same phone together with
   * the received code.
   */
  @FormUrlEncoded
  @POST("auth/device/send")
  Call<Void> requestAuthCode(@Field("phone") String phone);

  @FormUrlEncoded
  @POST("auth/device/auth")
  Call<AuthResponse> verifyAuthCode(@Field("phone") String phone, @Field("auth_code") String authCode);
}
