/*
 * Final signup form: gathers a nickname, the last menses start date from a date picker, and a
 * terms checkbox, and validates them. It then uploads them as one multipart request, together with
 * the phone number and signature file received from ResearchAgreementActivity. A successful
 * response stores the returned user and access token on the User singleton and moves to the
 * pending screen.
 */
package kr.co.solvobex.spww.entry.activity;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.api.response.AuthResponse;
import kr.co.solvobex.spww.common.model.User;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends BaseActivity {

  public static final String PHONE_EXTRA_KEY = "phone";
  public static final String SIGNATURE_FILE_EXTRA_KEY = "signature_file";

  private String phone;
  private File signatureFile;
  /**
   * Stays null until a date is picked, and sign-up validation treats null as missing.
   */
  private String lastMensesDate = null;
  /**
   * Toggled by the checkbox row; updateTermsAgreementUI must run after every change so the icon
   * matches.
   */
  private boolean isAgreeTerms = false;
  private TextView lastMensesDateTextView;
  private ImageView termsAgreementCheckImageView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_sign_up);

    phone = getIntent().getStringExtra(PHONE_EXTRA_KEY);
    signatureFile = (File) getIntent().getSerializableExtra(SIGNATURE_FILE_EXTRA_KEY);

    EditText nicknameText = findViewById(R.id.nickname_text);

    findViewById(R.id.last_menses_date_text_container).setOnClickListener(view -> {
      hideActiveKeyboard();

      showLastMensesDatePicker();
    });
    lastMensesDateTextView = findViewById(R.id.last_menses_date_text);
    termsAgreementCheckImageView = findViewById(R.id.terms_agreement_check_image);

    findViewById(R.id.terms_agreement_check_container).setOnClickListener(view -> {
      hideActiveKeyboard();

      isAgreeTerms = !isAgreeTerms;
      updateTermsAgreementUI();
    });
    // Sets the initial unchecked icon before any tap.
    updateTermsAgreementUI();

    findViewById(R.id.terms_agreement_view_text).setOnClickListener(view -> {
      open(TermsActivity.class);
    });

    findViewById(R.id.sign_up_button).setOnClickListener(view -> {
      String nickname = nicknameText.getText().toString();
      // Checks run in the order nickname, date, terms, and only the first failure is reported.
      if (TextUtils.isEmpty(nickname)) {
        showErrorDialog("올바르지 않은 닉네임", "닉네임을 입력해주세요.", false);
        return;
      }
      if (TextUtils.isEmpty(lastMensesDate)) {
        showErrorDialog("올바르지 않은 날짜", "마지막 생리 시작일을 입력해주세요.", false);
        return;
      }

      if (!isAgreeTerms) {
        showErrorDialog("약관 미동의", "개인정보 취급방침 및 이용약관\n동의에 체크해주세요.", false);
        return;
      }

      tryRegister(nickname);
    });

    initConsecutiveBackPressDetector();
  }

  private void showLastMensesDatePicker() {
    // The picker opens on today's date.
    Calendar calendar = Calendar.getInstance();
    DatePickerDialog datePickerDialog = new DatePickerDialog(
      this,
      (view, year, month, day) -> {
        // DatePicker months are zero-based, so one is added; no part is zero-padded, so month
        // index 2 and day 5 give the text year-3-5.
        lastMensesDate = year + "-" + (month + 1) + "-" + day;
        lastMensesDateTextView.setTextColor(Color.parseColor("#000000"));
        lastMensesDateTextView.setText(lastMensesDate);
      },
      calendar.get(Calendar.YEAR),
      calendar.get(Calendar.MONTH),
      calendar.get(Calendar.DAY_OF_MONTH));

    datePickerDialog.show();
  }

  private void updateTermsAgreementUI() {
    if (isAgreeTerms) {
      termsAgreementCheckImageView.setImageResource(R.drawable.ic_checkbox_on);
    } else {
      termsAgreementCheckImageView.setImageResource(R.drawable.ic_checkbox_off);
    }
  }

  private void tryRegister(String nickname) {
    showLoadingDialog();

    // Each text field is sent as its own plain-text part, and the picked date travels in the part
    // named birthday.
    RequestBody phone = RequestBody.create(MediaType.parse("text/plain"), this.phone),
      fullName = RequestBody.create(MediaType.parse("text/plain"), nickname),
      birthday = RequestBody.create(MediaType.parse("text/plain"), lastMensesDate);
    RequestBody signatureFile = RequestBody.create(MediaType.parse("image/png"), this.signatureFile);
    // The signature is attached as a PNG part under agreement_signature, with the file's own name
    // as the filename.
    MultipartBody.Part agreementSignature = MultipartBody.Part.createFormData(
      "agreement_signature", this.signatureFile.getName(), signatureFile);

    ApiManager.getAuthService()
      .register(phone, fullName, birthday, agreementSignature)
      .enqueue(new Callback<AuthResponse>() {
        @Override
        public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
          dismissLoadingDialog();
          if (!response.isSuccessful()) {
            onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
            return;
          }

          // Registration returns the user and the token together, so no separate profile fetch is
          // needed before moving on.
          User.getInstance().setFromUser(response.body().user);
          User.getInstance().saveAccessToken(response.body().accessToken);
          moveTo(SignUpPendingActivity.class);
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
            Log.e("SignUpActivity", "Register API error", t);
            errorMessage = "네트워크 오류가 발생했습니다.";
          }
          // Server errors show their own message; other failures are logged and shown with a
          // generic network message.
          showErrorDialog(errorMessage, false);
        }
      });
  }
}
