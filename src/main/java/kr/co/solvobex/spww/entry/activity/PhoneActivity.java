/*
 * Collects a phone number and asks for confirmation, then hands the number to PhoneAuthActivity,
 * which does the actual code send. This screen stays beneath that step so Back can return to
 * correct the number, and it finishes itself when verification succeeds.
 */
package kr.co.solvobex.spww.entry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.util.Events;
import kr.co.solvobex.spww.common.view.BellDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhoneActivity extends BaseActivity {

  private EditText phoneText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_phone);

    phoneText = findViewById(R.id.phone_text);
    findViewById(R.id.nav_back_button).setOnClickListener(view -> finish());
    findViewById(R.id.next_button).setOnClickListener(view -> {
      String phone = phoneText.getText().toString();

      // Only an empty field is rejected here; the number's format is not checked, so the server
      // judges it when the code is requested.
      if (TextUtils.isEmpty(phone)) {
        showErrorDialog("올바르지 않은 전화번호", "전화번호를 입력해주세요.", false);
        return;
      }

      BellDialog dialog = new BellDialog(this, BellDialog.DialogType.WARN, "인증번호 발송", phone + " 번호로\n인증번호를 발송합니다.",
        new BellDialog.DoubleButtonClickListener() {
          @Override
          public void onYesClick(BellDialog dialog) {
            dialog.dismiss();
            // The dialog is dismissed before the next screen starts; choosing No only closes it
            // and keeps the typed number.
            openPhoneAuthCheckActivity(phone);
          }

          @Override
          public void onNoClick(BellDialog dialog) {
            dialog.dismiss();
          }
        });
      dialog.show();
    });
  }

  final void openPhoneAuthCheckActivity(String phone) {
    Intent intent = new Intent(this, PhoneAuthActivity.class);
    // PhoneAuthActivity reads this key in onCreate and sends the code at once.
    intent.putExtra(PhoneAuthActivity.PHONE_EXTRA_KEY, phone);
    startActivity(intent);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(Events.PhoneAuthDidFinish event) {
    finish();
  }
}
