/*
 * Sends a verification code to the phone number passed in, checks the four-digit code the user
 * types, then routes the user onward. onCreate triggers the first send. Verification saves the
 * returned access token and announces success on the event bus. It then either starts the
 * research-agreement signup path or fetches the user's profile and picks a screen from its status.
 * All three network calls share one error pattern: a non-success HTTP response becomes an
 * ApiException passed to the same onFailure, which shows the server's message, or logs any other
 * throwable and shows a generic network message.
 */
package kr.co.solvobex.spww.entry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.activity.SelfCareNotificationSettingActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.api.response.AuthResponse;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.common.util.Events;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.main.activity.MainActivity;
import kr.co.solvobex.spww.main.util.AppMode;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneAuthActivity extends BaseActivity {

  public static final String PHONE_EXTRA_KEY = "phone";

  private String phone;
  private EditText authCodeEditText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_phone_auth);

    phone = getIntent().getStringExtra(PHONE_EXTRA_KEY);
    authCodeEditText = findViewById(R.id.auth_code_text);
    findViewById(R.id.nav_back_button).setOnClickListener(view -> finish());
    findViewById(R.id.check_button).setOnClickListener(view -> {
      hideActiveKeyboard();

      String authCode = authCodeEditText.getText().toString();

      // A code passes only with exactly four digits: 12a4 fails the digit test, 123 fails the
      // length test, and an empty field fails too.
      if (TextUtils.isEmpty(authCode) || !TextUtils.isDigitsOnly(authCode) || authCode.length() != 4) {
        showErrorDialog("올바르지 않은 인증번호", "네 자리 숫자로된 인증번호를 입력해주세요.", false);
        return;
      }

      tryVerifyAuthCode(authCode);
    });
    findViewById(R.id.resend_button).setOnClickListener(view -> {
      hideActiveKeyboard();

      trySendAuthCode(true);
    });

    // The first send runs without the resend confirmation dialog; the resend button passes true to
    // get it.
    trySendAuthCode(false);
  }

  private void trySendAuthCode(boolean resend) {
    showLoadingDialog();
    ApiManager.getAuthService().requestAuthCode(phone).enqueue(new Callback<Void>() {
      @Override
      public void onResponse(Call<Void> call, Response<Void> response) {
        dismissLoadingDialog();
        if (!response.isSuccessful()) {
          // Routing a failed response through onFailure reuses its message handling; isCanceled is
          // false here, so the error dialog is shown.
          onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
          return;
        }

        if (resend) {
          new BellDialog(
            PhoneAuthActivity.this, BellDialog.DialogType.WARN, "인증번호 재전송", "문자메세지를 확인해주세요.", (dialog) -> dialog.dismiss())
            .show();
        }
      }

      @Override
      public void onFailure(Call<Void> call, Throwable t) {
        dismissLoadingDialog();
        if (call.isCanceled()) {
          return;
        }

        String errorMessage;
        if (t instanceof ApiException) {
          errorMessage = t.getMessage();
        } else {
          Log.e("PhoneAuthActivity", "SendAuthCode API error", t);
          errorMessage = "네트워크 오류가 발생했습니다.";
        }
        // The second argument is true only for the automatic first send and false for
        // user-triggered resends.
        showErrorDialog(errorMessage, !resend);
      }
    });
  }

  private void tryVerifyAuthCode(String authCode) {
    showLoadingDialog();
    ApiManager.getAuthService().verifyAuthCode(phone, authCode).enqueue(new Callback<AuthResponse>() {
      @Override
      public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
        // On success the loading dialog stays up to cover the chained fetchMe call; each exit path
        // below dismisses it.
        if (!response.isSuccessful()) {
          onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
          return;
        }

        User.getInstance().saveAccessToken(response.body().accessToken);

        // Posted after the token is saved; the subscribers in EnterActivity and PhoneActivity
        // finish themselves, so Back from the next screen skips them.
        EventBus.getDefault().post(new Events.PhoneAuthDidFinish());

        // Without authorization the user continues into the research agreement and signup;
        // otherwise the profile is loaded first so moveByUserStatus has fresh data.
        if (!User.getInstance().isAuthorized()) {
          dismissLoadingDialog();
          BellDialog dialog = new BellDialog(
            PhoneAuthActivity.this, BellDialog.DialogType.INFO, "인증 완료", "전화번호 인증이 완료되었습니다.", new BellDialog.SingleButtonClickListener() {
            @Override
            public void onClick(BellDialog dialog) {
              dialog.dismiss();
              moveToResearchAgreementActivity();
            }
          });

          dialog.show();
        } else {
          tryFetchMe();
        }
      }

      @Override
      public void onFailure(Call<AuthResponse> call, Throwable t) {
        dismissLoadingDialog();
        if (call.isCanceled()) {
          return;
        }

        String errorMessage;
        if (t instanceof ApiException) {
          errorMessage = t.getMessage();
        } else {
          Log.e("PhoneAuthActivity", "VerifyAuthCode API error", t);
          errorMessage = "네트워크 오류가 발생했습니다.";
        }
        showErrorDialog(errorMessage, false);
      }
    });
  }

  private void tryFetchMe() {
    ApiManager.getUserService().fetchMe().enqueue(new Callback<User>() {
      @Override
      public void onResponse(Call<User> call, Response<User> response) {
        dismissLoadingDialog();
        if (!response.isSuccessful()) {
          onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
          return;
        }

        // The singleton must hold the fetched fields before the dialog's button runs
        // moveByUserStatus, which reads them.
        User.getInstance().setFromUser(response.body());
        new BellDialog(
          PhoneAuthActivity.this, BellDialog.DialogType.INFO, "인증 완료", "전화번호 인증이 완료되었습니다.", (dialog) -> {
          dialog.dismiss();
          moveByUserStatus();
        }).show();
      }

      @Override
      public void onFailure(Call<User> call, Throwable t) {
        dismissLoadingDialog();
        if (call.isCanceled()) {
          return;
        }

        String errorMessage;
        if (t instanceof ApiException) {
          errorMessage = t.getMessage();
        } else {
          Log.e("PhoneAuthActivity", "FetchMe API error", t);
          errorMessage = "네트워크 오류가 발생했습니다.";
        }
        showErrorDialog(errorMessage, false);
      }
    });
  }

  private void moveToResearchAgreementActivity() {
    Intent intent = new Intent(this, ResearchAgreementActivity.class);
    // ResearchAgreementActivity reads its own PHONE_EXTRA_KEY; this works because both constants
    // are the string phone.
    intent.putExtra(PHONE_EXTRA_KEY, phone);
    moveTo(intent);
  }

  private void moveByUserStatus() {
    User user = User.getInstance();
    // Status is compared case-insensitively. APPROVED users are checked in order: the first survey
    // if it has no completion time, then notification setup if no setting exists, otherwise the
    // main screen. DISAPPROVED goes to the declined screen, and any other status goes to the
    // pending screen.
    if (user.status.equalsIgnoreCase("APPROVED")) {
      if (user.survey1CompletedAt == null) {
        moveTo(SignUpApprovedActivity.class);
      } else if (user.currentNotificationSetting == null) {
        Intent intent = new Intent(this, SelfCareNotificationSettingActivity.class);
        intent.putExtra("come_from", AppMode.ENTRY);
        moveTo(intent);
      } else {
        moveTo(MainActivity.class);
      }
    } else if (user.status.equalsIgnoreCase("DISAPPROVED")) {
      moveTo(SignUpDeclinedActivity.class);
    } else {
      moveTo(SignUpPendingActivity.class);
    }
  }
}
