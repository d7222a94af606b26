/*
 * Builds one Gson, OkHttp client and Retrofit instance in a static block, then hands out service
 * proxies from them. Every request passes through an interceptor that adds the stored access token
 * and reacts to 401 replies by logging the user out through EventBus. getErrorMessage turns an
 * error body into text with the same converter.
 */
package kr.co.solvobex.spww.common.api;

import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.concurrent.TimeUnit;

import kr.co.solvobex.spww.common.api.response.ErrorResponse;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.common.util.Events;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiManager {
  private static final GsonBuilder GSON_BUILDER;
  private static final Gson GSON;
  private static final GsonConverterFactory GSON_CONVERTER_FACTORY;
  private static final OkHttpClient HTTP_CLIENT;
  private static final Retrofit RETROFIT;

  static {
    // LOWER_CASE_WITH_UNDERSCORES maps a Java field such as accessToken to the JSON key
    // access_token. Dates are parsed and written as "yyyy-MM-dd HH:mm:ss".
    GSON_BUILDER = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .setDateFormat("yyyy-MM-dd HH:mm:ss");
    GSON = GSON_BUILDER.create();
    GSON_CONVERTER_FACTORY = GsonConverterFactory.create(GSON);

    HTTP_CLIENT = new OkHttpClient.Builder()
        .addInterceptor(new Interceptor() {
          @Override
          public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            // The token is read on each request, so a login or logout takes effect without
            // rebuilding the client; with no token the header is left off.
            if (!TextUtils.isEmpty(User.getInstance().accessToken)) {
              builder.addHeader("Authorization", String.format("Bearer %s", User.getInstance().accessToken));
            }

            Response response = chain.proceed(builder.build());
            // Unauthorized: drop the stored token and notify listeners
            if (response.code() == 401) {
              processLogout();
              // The response is still returned after cancelling, so the caller's callback sees the
              // 401 as well as the logout event.
              chain.call().cancel();
            }
            return response;
          }

          private void processLogout() {
            User.getInstance().saveAccessToken(null);
            EventBus.getDefault().post(new Events.UserDidLogout());
          }
        })
        .addNetworkInterceptor(
            new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build();

    // The base URL comes from the system property spww.api.base_url, else a built-in default;
    // relative paths such as "me/alarms" resolve against it.
    RETROFIT = new Retrofit.Builder()
        .baseUrl(System.getProperty("spww.api.base_url", "https://api.example/api/"))
        .client(HTTP_CLIENT)
        .addConverterFactory(GSON_CONVERTER_FACTORY)
        .build();
  }

  /**
   * Uses Retrofit's Gson converter to read the body as an ErrorResponse; a null result or any
   * conversion exception gives a fixed fallback message instead.
   */
  public static String getErrorMessage(ResponseBody responseBody) {
    ErrorResponse errorResponse;
    try {
      errorResponse = (ErrorResponse) RETROFIT.responseBodyConverter(
          ErrorResponse.class, new Annotation[0]).convert(responseBody);

      if (errorResponse == null) {
        throw new Exception("Network error");
      }

      return errorResponse.message;
    } catch (Exception e) {
      return "네트워크 오류가 발생했습니다.";
    }
  }

  /**
   * Each getter creates a new proxy, but all of them share one client, converter and base URL.
   */
  public static AppService getAppService() {
    return RETROFIT.create(AppService.class);
  }

  public static AuthService getAuthService() {
    return RETROFIT.create(AuthService.class);
  }

  public static UserService getUserService() {
    return RETROFIT.create(UserService.class);
  }

  public static DiaryService getDiaryService() {
    return RETROFIT.create(DiaryService.class);
  }

  public static BoardService getBoardService() {
    return RETROFIT.create(BoardService.class);
  }

  public static CommentService getCommentService() {
    return RETROFIT.create(CommentService.class);
  }

  public static LogService getLogService() {
    return RETROFIT.create(LogService.class);
  }

  public static AlarmService getAlarmService() {
    return RETROFIT.create(AlarmService.class);
  }

  public static LessonService getLessonService() {
    return RETROFIT.create(LessonService.class);
  }
}
