/*
 * Shows the signed-in user why their registration was declined, and checks their status with the
 * server again each time the screen comes back to the foreground. The reason text comes from the
 * shared User singleton. It is read once in onCreate and again after each successful refetch. The
 * first onResume after creation skips the fetch. Later resumes call the user service and copy the
 * response into the singleton. If the status has become APPROVED, the screen moves on according to
 * which setup steps are still missing.
 */
package kr.co.solvobex.spww.entry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.TextView;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.activity.SelfCareNotificationSettingActivity;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.main.activity.MainActivity;
import kr.co.solvobex.spww.main.util.AppMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpDeclinedActivity extends BaseActivity {

    private TextView messageView;

    /**
     * Stays false until the first onResume ends, so the resume that directly follows onCreate does
     * not fetch and every later resume does.
     */
    private boolean shouldFetchMeAgain = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_declined);

        findViewById(R.id.close_button_container).setOnClickListener((v) -> finish());

        TextView contactView = findViewById(R.id.contact_text);
        contactView.setText(
                "자세한 사항은 관리자에게 문의해주세요.\n" +
                        "이메일: contact@support.example\n" +
                        "전화번호(문자 전용): 010-0000-0000");

        messageView = findViewById(R.id.message_text);
        updateDeclinedMessage();

        initConsecutiveBackPressDetector();
    }

    private void updateDeclinedMessage() {
        // Reads whatever reason the singleton holds at call time, so in the fetch callback it must
        // run after setFromUser has copied in the new user.
        messageView.setText(User.getInstance().disapprovedReason);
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
                    // The first missing step decides the target: no survey1 completion date opens
                    // the approval screen, then no notification setting opens that screen tagged
                    // as coming from ENTRY, otherwise the main screen.
                    if (me.status.equalsIgnoreCase("APPROVED")) {
                        // FIXME: 중복 코드??!!?!?!
                        if (me.survey1CompletedAt == null) { // 서베이1 작성 안함
                            moveTo(SignUpApprovedActivity.class);
                        } else if (me.currentNotificationSetting == null) { // 개인 알림 설정 안함
                            Intent intent = new Intent(SignUpDeclinedActivity.this, SelfCareNotificationSettingActivity.class);
                            intent.putExtra("come_from", AppMode.ENTRY);
                            moveTo(intent);
                        } else {
                            moveTo(MainActivity.class);
                        }
                    } else {
                        // Still not approved, so the message is redrawn from the freshly fetched
                        // reason.
                        updateDeclinedMessage();
                    }
                }
            }

            @Override public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                // Cancelled calls end quietly and other failures are only logged; an unsuccessful
                // HTTP response never reaches here and is simply not acted on in onResponse.
                if (call.isCanceled()) {
                    return;
                }

                Log.e("SignUpDeclinedActivity", "FetchMe API error", t);
            }
        });
    }
}
