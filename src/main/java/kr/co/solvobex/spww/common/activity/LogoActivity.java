/*
 * Runs the startup sequence from the splash screen: it starts crash reporting and analytics, asks
 * the server whether this app version is supported, makes sure storage permissions are granted,
 * then routes to the next screen. Each step starts the next only on success. The version check
 * stores the survey open-day settings and moves on to the permission check, which on API 23 and up
 * cycles through request, rationale dialog or app settings while permissions are missing. A
 * logged-in user's profile is fetched and its status picks the destination; otherwise the entry
 * screen opens. Network failures offer a retry dialog that repeats the same call, and both pending
 * calls are cancelled when the screen is destroyed.
 */
package kr.co.solvobex.spww.common.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.HashSet;
import java.util.Set;

import kr.co.solvobex.spww.BuildConfig;
import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.SPWWApp;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.api.response.AppVersionResponse;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.common.view.BellDialog.DialogType;
import kr.co.solvobex.spww.entry.activity.EnterActivity;
import kr.co.solvobex.spww.entry.activity.SignUpApprovedActivity;
import kr.co.solvobex.spww.entry.activity.SignUpDeclinedActivity;
import kr.co.solvobex.spww.entry.activity.SignUpPendingActivity;
import kr.co.solvobex.spww.main.activity.MainActivity;
import kr.co.solvobex.spww.main.util.AppMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogoActivity extends BaseActivity {

    /**
     * Distinguishes the runtime permission prompt's result from the return out of the app settings
     * screen.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int PERMISSION_SETTING_REQUEST_CODE = 2;

    /**
     * Refilled by checkPermissionsIfNeeded with the permissions not yet granted;
     * onRequestPermissionsResult compares the grants against it.
     */
    private Set<String> requiredPermissions = new HashSet<>();
    /**
     * Set in tryCheckAppVersion during onCreate and replaced on each retry.
     */
    private Call<AppVersionResponse> appVersionCall;
    /**
     * Stays null unless the logged-in path reaches tryFetchMe, hence the null check in onDestroy.
     */
    private Call<User> fetchMeCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);

        // Crash reporting is started with the application context before any network call.
        Fabric.with(SPWWApp.getInstance(), new Crashlytics());
        FirebaseAnalytics.getInstance(this);

        tryCheckAppVersion();
    }

    @Override
    protected void onDestroy() {
        // Answers that arrive after this screen is gone (e.g. left with back) route nowhere.
        appVersionCall.cancel();
        if (fetchMeCall != null) {
            fetchMeCall.cancel();
        }
        super.onDestroy();
    }

    private void tryCheckAppVersion() {
        final String platform = "ANDROID";
        final String appVersion = BuildConfig.VERSION_NAME;

        // Sends the platform and BuildConfig's version name, "1.1" in this build.
        appVersionCall = ApiManager.getAppService()
                .checkAppVersion(platform, appVersion);
        appVersionCall.enqueue(new Callback<AppVersionResponse>() {
                    @Override
                    public void onResponse(Call<AppVersionResponse> call, Response<AppVersionResponse> response) {
                        // A 2xx answer copies the survey open days into the User singleton when a
                        // body exists, and continues to the permission check even when it does
                        // not.
                        if (response.isSuccessful()) {
                            AppVersionResponse appVersionResponse = response.body();
                            if (appVersionResponse != null) {
                                User.getInstance().survey2OpenDays = appVersionResponse.surveyStep2OpenDays;
                                User.getInstance().survey3OpenDays = appVersionResponse.surveyStep3OpenDays;
                            }
                            checkPermissionsIfNeeded();
                        } else if (response.code() == 505) {
                            new BellDialog(LogoActivity.this, DialogType.ERROR,
                                    "앱을 업데이트 해주세요",
                                    "지원하지 않는 앱 버전입니다. 앱을 업데이트 해주세요.",
                                    new BellDialog.DoubleButtonClickListener() {
                                        @Override
                                        public void onYesClick(BellDialog dialog) {
                                            dialog.dismiss();
                                            openGooglePlayStore();
                                            finish();
                                        }

                                        @Override
                                        public void onNoClick(BellDialog dialog) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }
                            ).show();
                        } else {
                            // Any other status goes through onFailure and so offers a retry.
                            Throwable t = new ApiException(ApiManager.getErrorMessage(response.errorBody()));
                            onFailure(call, t);
                        }
                    }

                    @Override
                    public void onFailure(Call<AppVersionResponse> call, Throwable t) {
                        Log.e("LogoActivity", "CheckAppVersion API error", t);

                        // A cancelled call returns before a dialog is built on the screen being
                        // destroyed.
                        if (call.isCanceled()) {
                            return;
                        }

                        new BellDialog(LogoActivity.this, DialogType.ERROR,
                                "오류가 발생했습니다",
                                "네트워크 오류가 발생했습니다.",
                                "재시도 하기", dialog -> {
                            dialog.dismiss();
                            // The retry creates a new call and replaces appVersionCall.
                            tryCheckAppVersion();
                        }).show();
                    }
                });
    }

    private void openGooglePlayStore() {
        try {
            // Tries the Play Store app's market link first and falls back to the web page when no
            // activity handles that scheme.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)));
        }
    }

    private void tryFetchMe() {
        fetchMeCall = ApiManager.getUserService()
                .fetchMe();
        fetchMeCall.enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        // A 2xx answer overwrites the User singleton and routes by status; any
                        // other status sends the user to the entry screen.
                        if (response.isSuccessful()) {
                            User.getInstance().setFromUser(response.body());
                            moveByUserStatus();
                        } else {
                            moveTo(EnterActivity.class);
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        Log.e("LogoActivity", "FetchMe API error", t);
                        if (call.isCanceled()) {
                            return;
                        }

                        new BellDialog(LogoActivity.this, DialogType.ERROR,
                                "오류가 발생했습니다",
                                "네트워크 오류가 발생했습니다.",
                                "재시도 하기", dialog -> {
                            dialog.dismiss();

                            // Repeats the fetch with a new call, replacing fetchMeCall.
                            tryFetchMe();
                        }).show();
                    }
                });
    }

    private void moveByUserStatus() {
        User user = User.getInstance();

        // Matching ignores case. APPROVED users go to the sign-up-approved screen until the first
        // survey is done, then to notification setup until a setting exists, then to the main
        // screen.
        if (user.status.equalsIgnoreCase("APPROVED")) {
            if (user.survey1CompletedAt == null) {
                moveTo(SignUpApprovedActivity.class);
            } else if (user.currentNotificationSetting == null) {
                Intent intent = new Intent(this, SelfCareNotificationSettingActivity.class);
                // Tells the settings screen it was opened from the entry flow.
                intent.putExtra("come_from", AppMode.ENTRY);
                moveTo(intent);
            } else {
                moveTo(MainActivity.class);
            }
        } else if (user.status.equalsIgnoreCase("DISAPPROVED")) {
            // DISAPPROVED and WAITING each have their own screen.
            moveTo(SignUpDeclinedActivity.class);
        } else if (user.status.equalsIgnoreCase("WAITING")) {
            moveTo(SignUpPendingActivity.class);
        } else {
            // Any other status falls back to the entry screen.
            moveTo(EnterActivity.class);
        }
    }

    private void checkPermissionsIfNeeded() {
        // Below API 23 permissions are granted at install, so the flow continues directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            postProcessAfterPermissionCheck();
        } else {
            Set<String> allPermissions = new HashSet<>();
            allPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            allPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            // Rebuilt on every call because this runs again after the rationale dialog and after
            // returning from settings.
            requiredPermissions.clear();
            for (String permission : allPermissions) {
                int permissionCheck = checkSelfPermission(permission);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    requiredPermissions.add(permission);
                }
            }

            // Nothing missing means no prompt is shown and the flow continues.
            if (requiredPermissions.isEmpty()) {
                postProcessAfterPermissionCheck();
            } else {
                // Asks only for the permissions still missing.
                String[] permissionArray = new String[requiredPermissions.size()];
                requestPermissions(requiredPermissions.toArray(permissionArray), PERMISSION_REQUEST_CODE);
            }
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            Set<String> permittedPermissions = new HashSet<>();
            Set<String> showRequestPermissionsPermissions = new HashSet<>();
            Set<String> notPermittedPermissions = new HashSet<>();

            // Each result is sorted into granted, denied but a rationale may be shown, or denied
            // with no rationale allowed, which is the case when the user has chosen not to be
            // asked again.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permittedPermissions.add(permissions[i]);
                } else if (shouldShowRequestPermissionRationale(permissions[i])) {
                    showRequestPermissionsPermissions.add(permissions[i]);
                } else {
                    notPermittedPermissions.add(permissions[i]);
                }
            }

            // Two-way containsAll is set equality, so the flow continues only when exactly the
            // requested permissions were granted; with an empty result array none of the three
            // branches runs.
            if (permittedPermissions.containsAll(requiredPermissions) && requiredPermissions.containsAll(permittedPermissions)) {
                postProcessAfterPermissionCheck();
            } else if (!showRequestPermissionsPermissions.isEmpty()) {
                new BellDialog(this, DialogType.WARN,
                        "앱 실행 권한 확인",
                        "권한을 허용해주셔야 합니다.",
                        dialog -> {
                            dialog.dismiss();
                            checkPermissionsIfNeeded();
                        })
                        .show();
            } else if (!notPermittedPermissions.isEmpty()) {
                new BellDialog(this, DialogType.WARN,
                        "앱 실행 권한 확인",
                        "'권한'에 들어가셔서 모든 권한을 허용해주셔야 합니다.",
                        dialog -> {
                            dialog.dismiss();
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null));
                            // Coming back from settings triggers onActivityResult with
                            // PERMISSION_SETTING_REQUEST_CODE.
                            startActivityForResult(intent, PERMISSION_SETTING_REQUEST_CODE);
                        })
                        .show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; permissions are checked again from scratch.
        if (requestCode == PERMISSION_SETTING_REQUEST_CODE) {
            checkPermissionsIfNeeded();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void postProcessAfterPermissionCheck() {
        // Only a logged-in user needs the profile fetched; others start at the entry screen.
        if (User.getInstance().isAuthorized()) {
            tryFetchMe();
        } else {
            moveTo(EnterActivity.class);
        }
    }
}
