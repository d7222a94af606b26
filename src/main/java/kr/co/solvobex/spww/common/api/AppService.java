/*
 * Declares a single GET that sends the device OS and full app version and gets back an
 * AppVersionResponse.
 */
package kr.co.solvobex.spww.common.api;

import kr.co.solvobex.spww.common.api.response.AppVersionResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AppService {
    @GET("app/info")
    Call<AppVersionResponse> checkAppVersion(@Query("device_os") String deviceOs, @Query("app_version") String fullVersion);
}
