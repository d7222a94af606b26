/*
 * Shows the research agreement in a WebView, collects a signature through SignatureActivity when
 * the user agrees, and forwards the phone number and signature file to SignUpActivity. The phone
 * number arrives as an extra and is only carried through.
 */
package kr.co.solvobex.spww.entry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.activity.SignatureActivity;
import kr.co.solvobex.spww.common.util.SPWWWebViewClient;

public class ResearchAgreementActivity extends BaseActivity {

  public static final String PHONE_EXTRA_KEY = "phone";
  /**
   * Identifies the signature request in onActivityResult; other request codes fall through to the
   * superclass.
   */
  private static final int SIGNATURE_ACTIVITY_REQUEST_CODE = 1;

  private String phone;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_research_agreement);

    phone = getIntent().getStringExtra(PHONE_EXTRA_KEY);

    WebView webView = findViewById(R.id.web_view);
    webView.setWebViewClient(new SPWWWebViewClient());
    webView.loadUrl("https://app.example/research/agreements");

    findViewById(R.id.agree_button_container).setOnClickListener(view -> {
      openSignatureActivity();
    });

    initConsecutiveBackPressDetector();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == SIGNATURE_ACTIVITY_REQUEST_CODE) {
      // A cancelled or other non-OK result does nothing, leaving the user on the agreement page to
      // tap agree again.
      if (resultCode == RESULT_OK) {
        // This extra key must match the one SignatureActivity writes; it has the same value as
        // SignUpActivity's signature key.
        moveToSignUpActivity((File) data.getSerializableExtra("signature_file"));
      }
      return;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private void openSignatureActivity() {
    Intent intent = new Intent(this, SignatureActivity.class);
    intent.putExtra("signature_type", SignatureActivity.SignatureType.RESEARCH_AGREEMENT);
    startActivityForResult(intent, SIGNATURE_ACTIVITY_REQUEST_CODE);
  }

  private void moveToSignUpActivity(File signatureFile) {
    Intent intent = new Intent(this, SignUpActivity.class);
    intent.putExtra(SignUpActivity.PHONE_EXTRA_KEY, phone);
    intent.putExtra(SignUpActivity.SIGNATURE_FILE_EXTRA_KEY, signatureFile);
    moveTo(intent);
  }
}
