/*
 * Sets up process-wide state when the app starts: it keeps a static reference to itself and the
 * screen density, registers a counter of started activities, and configures OneSignal push
 * handling. The counter decides how pushes are routed. A received push opens a dialog activity,
 * through a PendingIntent when no activity is started and directly in a new cleared task
 * otherwise. An opened push that carries additional data restarts the app at the logo screen or
 * the main screen. The same counter posts foreground and background events on the EventBus, and on
 * going to background while logged in it reports the usage date and duration to the server. The
 * static helpers for context, device registration and dip conversion read the instance set in
 * onCreate, so onCreate must have run first.
 */
package kr.co.solvobex.spww.common;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kr.co.solvobex.spww.common.activity.LogoActivity;
import kr.co.solvobex.spww.common.activity.NotificationDialogActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.common.util.Events;
import kr.co.solvobex.spww.main.activity.MainActivity;
import kr.co.solvobex.spww.main.util.PushType;
import kr.co.solvobex.spww.main.util.SharedPrefsUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SPWWApp extends Application {

    /**
     * Set once in onCreate; every static helper below reads it, so it is null until the
     * application object is created.
     */
    private static SPWWApp instance;
    /**
     * Kept as a field so onTerminate can unregister it and the push handlers can read its
     * started-activity count.
     */
    private SPWWActivityLifecycleCallbacks activityLifecycleCallbacks;
    /**
     * Pixels per dip, read once at startup; the conversion helpers divide or multiply by it.
     */
    private float density;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that getInstance and the push handlers registered below
        // already see a non-null instance.
        instance = this;

        density = getResources().getDisplayMetrics().density;

        activityLifecycleCallbacks = new SPWWActivityLifecycleCallbacks();
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        // Location prompts and the prompt for missing Google services are off, pushes arriving
        // while the app is open still show as system notifications, and the device unsubscribes
        // when notifications are disabled.
        OneSignal
                .startInit(this)
                .autoPromptLocation(false)
                .disableGmsMissingPrompt(true)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationReceivedHandler(notification -> {
                    OSNotificationPayload payload = notification.payload;
                    Log.d("OneSignal", "Notification received: " + payload.notificationID);
                    Log.d("OneSignal", "Payload title: " + payload.title);
                    Log.d("OneSignal", "Payload body: " + payload.body);

                    // Carries the push title, body and Android notification id to the dialog
                    // activity under fixed extra keys.
                    Intent dialogIntent = new Intent(getInstance(), NotificationDialogActivity.class);
                    dialogIntent.putExtra("title", payload.title);
                    dialogIntent.putExtra("message", payload.body);
                    dialogIntent.putExtra("push_id", notification.androidNotificationId);

                    // Stays empty when the push has no additional data; a missing "type" key makes
                    // getString throw JSONException, which is logged and also leaves the empty
                    // string.
                    String type = "";
                    if (payload.additionalData != null) {
                        try {
                            type = payload.additionalData.getString("type");
                        } catch (JSONException | IllegalArgumentException e) {
                            Log.e("SPWWApp", "Notification type parse error", e);
                        }
                    }
                    dialogIntent.putExtra("push_type", type);

                    // The app is in front while one of its activities is started.
                    if (activityLifecycleCallbacks.runningActivityCount == 0) {
                        try {
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same
                            // PendingIntent for every push and overwrites its extras with the
                            // newest push.
                            PendingIntent.getActivity(getInstance(), 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
                        } catch (PendingIntent.CanceledException e) {
                            Log.e("OneSignal", "Show NotificationDialogActivity error", e);
                        }
                    } else {
                        dialogIntent.putExtra("need_start_logo_activity", false);
                        // NEW_TASK is required to start an activity from the application context;
                        // CLEAR_TASK removes the activities already in that task.
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getInstance().startActivity(dialogIntent);
                    }
                })
                .setNotificationOpenedHandler(result -> {
                    // A null payload is only logged; nothing is opened.
                    OSNotificationPayload payload = result.notification.payload;
                    if (payload == null) {
                        Log.e("OneSignal", "Notification Payload is null");
                    } else {
                        Log.d("OneSignal", "Payload title: " + payload.title);
                        Log.d("OneSignal", "Payload body: " + payload.body);
                        Log.d("OneSignal", "Payload additionalData: " + payload.additionalData);

                        // Routing happens only when additional data is present, so a push opened
                        // without it does nothing beyond logging.
                        if (payload.additionalData != null) {
                            String typeStr = "";
                            try {
                                typeStr = payload.additionalData.getString("type");
                            } catch (JSONException | IllegalArgumentException e) {
                                Log.e("SPWWApp", "Notification type parse error", e);
                            }

                            // Stored only when non-empty, so a push without a type leaves the
                            // previously saved "push_type" unchanged.
                            if (!TextUtils.isEmpty(typeStr)) {
                                SharedPrefsUtil.saveToPrefs(getInstance(), "push_type", typeStr);
                            }
                            // Missing or unknown types are handled like any other push
                            PushType type = null;
                            try {
                                // valueOf("") or an unknown name throws IllegalArgumentException,
                                // leaving type null and falling to the count-based branches.
                                type = PushType.valueOf(typeStr);
                            } catch (IllegalArgumentException e) {
                                Log.e("SPWWApp", "Unknown notification type: " + typeStr, e);
                            }

                            Intent pushIntent;
                            // Sign-up approval and disapproval pushes go through LogoActivity,
                            // which reruns the startup checks and routes by the user's status;
                            // other pushes use LogoActivity only when nothing is started, else
                            // MainActivity.
                            if (type == PushType.SIGN_UP_DISAPPROVED || type == PushType.SIGN_UP_APPROVED) {
                                pushIntent = new Intent(getInstance(), LogoActivity.class);
                            } else if (activityLifecycleCallbacks.runningActivityCount == 0) {
                                pushIntent = new Intent(getInstance(), LogoActivity.class);
                            } else {
                                pushIntent = new Intent(getInstance(), MainActivity.class);
                            }

                            // These flags clear the existing task so the chosen activity becomes
                            // its only activity.
                            pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getInstance().startActivity(pushIntent);
                        }
                    }
                })
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
    }

    @Override
    public void onTerminate() {
        // Undoes the registration made in onCreate.
        unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        super.onTerminate();
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * Dereferences the static instance, so calling this before onCreate throws
     * NullPointerException.
     */
    public static Context getGlobalContext() {
        return instance.getApplicationContext();
    }

    /**
     * Requires a logged-in user and a non-empty OneSignal player id; if either is missing it logs
     * and returns without calling the server.
     */
    public static void registerDevice() {
        if (!User.getInstance().isAuthorized()) {
            Log.e("OneSignal", "User is not logged in. User must be logged in before registering device.");
            return;
        }

        final String oneSignalPlayerId = OneSignal.getPermissionSubscriptionState()
                .getSubscriptionStatus()
                .getUserId();
        if (TextUtils.isEmpty(oneSignalPlayerId)) {
            Log.e("OneSignal", "OneSignal PlayerId is empty");
            return;
        }
        Log.d("OneSignal", "OneSignal PlayerId: " + oneSignalPlayerId);

        // Sends the platform "ANDROID", device model, OS release and player id; the outcome is
        // only logged and nothing is retried.
        ApiManager.getUserService()
                .registerDevice("ANDROID", Build.MODEL, Build.VERSION.RELEASE, oneSignalPlayerId)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            Log.d("OneSignal", "Device Registered");
                        } else {
                            // A non-2xx response becomes an ApiException carrying the server's
                            // error message and goes to onFailure, so both failure kinds are
                            // logged the same way.
                            Throwable t = new ApiException(ApiManager.getErrorMessage(response.errorBody()));
                            onFailure(call, t);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Log.e("OneSignal", "Register device failed", t);
                    }
                });
    }

    /**
     * Model followed by the OS release in parentheses; a release of "9" yields "<model> (9)".
     */
    public static String getDeviceInformationString() {
        return Build.MODEL + " (" + Build.VERSION.RELEASE + ")";
    }

    /**
     * With density 2.0, 30 pixels gives 15.0 dip; needs onCreate to have set the density.
     */
    public static float pixelToDip(float pixel) {
        return pixel / instance.density;
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, 15.3 dip gives 30.6 and returns 31.
     */
    public static int dipToPixel(float dip) {
        return Math.round(dip * instance.density);
    }

    /**
     * Counts activities that have started but not stopped, to detect the whole app entering
     * foreground or background. Moving between this app's own activities keeps the count above
     * zero, because the next activity starts before the previous one stops. An activity that is
     * recreated for a configuration change stops before its new instance starts, so that gap is
     * not counted as leaving.
     */
    private class SPWWActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        /**
         * Started-but-not-stopped activities; the push handlers read it to tell whether the app is
         * in front.
         */
        private int runningActivityCount = 0;
        /**
         * Whether the last stopped activity was stopping for a configuration change; it is checked
         * on the next start and overwritten on the next stop.
         */
        private boolean isChangingConfigurations = false;
        /**
         * Time the app last entered the foreground; null while it is in the background, so usage
         * is reported at most once per visit.
         */
        private Date lastOpenedAt;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Moving from screen A to screen B: B's start raises the count to 2, then A's stop
            // lowers it to 1, so no event fires.
            runningActivityCount++;
            // After a configuration-change stop the flag is still true, so the recreated
            // instance's start at count 1 posts no foreground event and keeps the earlier
            // lastOpenedAt.
            if (runningActivityCount == 1 && !isChangingConfigurations) {
                Log.d("SPWWApp", "Application Did Enter Foreground");
                EventBus.getDefault().post(new Events.ApplicationDidEnterForeground());

                lastOpenedAt = new Date();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            runningActivityCount--;
            // Captured before the zero check, so a stop caused by rotation neither counts as
            // leaving nor ends the usage period.
            isChangingConfigurations = activity.isChangingConfigurations();
            if (runningActivityCount == 0 && !isChangingConfigurations) {
                Log.d("SPWWApp", "Application Did Enter Background");
                EventBus.getDefault().post(new Events.ApplicationDidEnterBackground());

                // Usage is sent only for a logged-in user with a recorded start time.
                if (User.getInstance().isAuthorized() && lastOpenedAt != null) {
                    // The start date is formatted in the device's default time zone as
                    // year-month-day digits.
                    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN);
                    final Date now = new Date();
                    final long timeInterval = now.getTime() - lastOpenedAt.getTime();
                    // toSeconds truncates: opened at 10:00:00.000 and left at 10:05:30.999 gives
                    // 330999 ms and reports 330 seconds.
                    final long durationInSecond = TimeUnit.MILLISECONDS.toSeconds(timeInterval);
                    ApiManager.getLogService()
                            .registerUsages(format.format(lastOpenedAt), durationInSecond)
                            .enqueue(new Callback<Void>() {
                                @Override
                                public void onResponse(Call<Void> call, Response<Void> response) {
                                    if (response.isSuccessful()) {
                                        Log.d("SPWWApp", "Usage registered");
                                    } else {
                                        Throwable t = new ApiException(ApiManager.getErrorMessage(response.errorBody()));
                                        onFailure(call, t);
                                    }
                                }

                                @Override
                                public void onFailure(Call<Void> call, Throwable t) {
                                    Log.e("SPWWApp", "Usage register failed", t);
                                }
                            });
                }
                // Cleared even when nothing was reported, so the next foreground entry records a
                // fresh start time.
                lastOpenedAt = null;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
