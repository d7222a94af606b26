/*
 * Holds a user whose registration is awaiting approval, and checks their status with the server
 * again whenever the screen returns to the foreground. onCreate registers the device through the
 * application class. The first onResume only arms the flag. Each later resume fetches the user and
 * copies it into the shared User singleton. Once the status is APPROVED, the screen moves on
 * according to which setup steps remain; any other status leaves the screen as it is.
 */
package kr.co.solvobex.spww.entry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.SPWWApp;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.activity.SelfCareNotificationSettingActivity;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.main.activity.MainActivity;
import kr.co.solvobex.spww.main.util.AppMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpPendingActivity extends BaseActivity {

    /**
     * False through the onResume that directly follows onCreate, so only coming back to this
     * screen triggers a fetch.
     */
    private boolean shouldFetchMeAgain = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_pending);

        findViewById(R.id.close_button_container).setOnClickListener((v) -> finish());

        initConsecutiveBackPressDetector();

        SPWWApp.registerDevice();
    }

    @Override protected void onResume() {
        super.onResume();

        if (shouldFetchMeAgain) {
            tryFetchMe();
        }

        shouldFetchMeAgain = true;
    }

    // FIXME: 중복 코드!!
    private void tryFetchMe() {
        ApiManager.getUserService().fetchMe().enqueue(new Callback<User>() {
            @Override public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                if (response.isSuccessful()) {
                    User.getInstance().setFromUser(response.body());
                    User me = User.getInstance();
                    // The first missing step wins: no survey1 date opens the approval screen, no
                    // notification setting opens that screen tagged ENTRY, and otherwise the main
                    // screen opens.
                    if (me.status.equalsIgnoreCase("APPROVED")) {
                        // FIXME: 중복 코드??!!?!?!
                        if (me.survey1CompletedAt == null) { // 서베이1 작성 안함
                            moveTo(SignUpApprovedActivity.class);
                        } else if (me.currentNotificationSetting == null) { // 개인 알림 설정 안함
                            Intent intent = new Intent(SignUpPendingActivity.this, SelfCareNotificationSettingActivity.class);
                            intent.putExtra("come_from", AppMode.ENTRY);
                            moveTo(intent);
                        } else {
                            moveTo(MainActivity.class);
                        }
                    }
                }
            }

            @Override public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                // Cancelled calls are dropped quietly; other failures are only logged and the user
                // stays on this screen.
                if (call.isCanceled()) {
                    return;
                }

                Log.e("SignUpPendingActivity", "FetchMe API error", t);
            }
        });
    }
}
