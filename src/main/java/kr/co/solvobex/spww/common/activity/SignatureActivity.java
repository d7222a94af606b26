/*
 * Collects a handwritten signature, asks the user to confirm it, writes it as a PNG in the app
 * cache directory and returns that file to the caller as the activity result. The caller chooses
 * the wording through the SignatureType extra: RESEARCH_AGREEMENT shows consent text, and every
 * other type shows the gift-payment signature text. Saving runs from the save button through an
 * emptiness check, a confirmation dialog, trySaveSignature and saveSignatureBitmapToFile, then
 * postProcess. postProcess finishes with RESULT_OK and the File extra. The close button finishes
 * with RESULT_CANCELED instead.
 */
package kr.co.solvobex.spww.common.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.common.view.signature.SignatureView;

public class SignatureActivity extends BaseActivity {

    /**
     * Callers pass a value as a Serializable intent extra under SIGNATURE_TYPE_EXTRA_KEY, and
     * onCreate reads it back the same way.
     */
    public enum SignatureType {
        RESEARCH_AGREEMENT, // 연구 동의서
        SURVEY_2, // 설문지 2차
        SURVEY_3, // 설문지 3차
    }

    /**
     * Public so callers can use the same keys: SurveyActivity puts the type under the first key
     * and reads the saved file back under the second.
     */
    public static final String SIGNATURE_TYPE_EXTRA_KEY = "signature_type";
    public static final String SIGNATURE_FILE_EXTRA_KEY = "signature_file";

    private SignatureType signatureType = SignatureType.RESEARCH_AGREEMENT;
    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        // Replaces the field's default with whatever the caller put in the intent.
        signatureType = (SignatureType)getIntent().getSerializableExtra(SIGNATURE_TYPE_EXTRA_KEY);

        // 네비게이션 바
        findViewById(R.id.close_button_container).setOnClickListener((v) -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // Formatted once when the screen is created and reused by both the description and the
        // confirmation dialog. A screen opened before midnight and confirmed after it still shows
        // the opening day in both places.
        String currentDateString = new SimpleDateFormat("yyyy년 M월 d일", Locale.KOREAN) .format(new Date());

        // 안내 문구
        String descriptionString;
        if (signatureType == SignatureType.RESEARCH_AGREEMENT) {
            descriptionString = "연구 참여에 동의합니다. (동의일: " + currentDateString + ")";
        } else {
            descriptionString = "설문지 작성에 대한 기프티콘 지급을 위한 서명입니다. (서명일: " + currentDateString + ")";
        }
        TextView descriptionText = findViewById(R.id.description_text);
        descriptionText.setText(descriptionString);

        // 서명뷰
        View signatureHintView = findViewById(R.id.signature_hint_text);
        signatureView = findViewById(R.id.signature_view);
        // The hint text is hidden as soon as anything is drawn and shown again after a clear, so
        // it only appears over an empty pad.
        signatureView.setOnSignListener(new SignatureView.OnSignListener() {
            @Override
            public void onSigned() {
                signatureHintView.setVisibility(View.GONE);
            }

            @Override
            public void onClear() {
                signatureHintView.setVisibility(View.VISIBLE);
            }
        });

        // 다시 쓰기 버튼
        findViewById(R.id.clear_button).setOnClickListener((v) -> {
            signatureView.clear();
        });

        // 저장하기 버튼
        findViewById(R.id.save_button).setOnClickListener((v) -> {
            // Stops a blank pad from being saved and returned as a signature.
            if (signatureView.isEmpty()) {
                showErrorDialog("올바르지 않은 서명", "서명을 입력해주세요.", false);
                return;
            }

            String messageString, titleString;
            if (signatureType == SignatureType.RESEARCH_AGREEMENT) {
                messageString = "동의일: " + currentDateString;
                titleString = "연구 참여에 동의하십니까?";
            } else {
                messageString = "서명일: " + currentDateString;
                titleString = "서명하시겠습니까?";
            }

            // The signature is saved only after the user confirms with Yes. No just closes the
            // dialog and leaves the drawing in place.
            new BellDialog(SignatureActivity.this, BellDialog.DialogType.WARN,
                    titleString, messageString, new BellDialog.DoubleButtonClickListener() {
                @Override
                public void onYesClick(BellDialog dialog) {
                    dialog.dismiss();
                    trySaveSignature();
                }

                @Override
                public void onNoClick(BellDialog dialog) {
                    dialog.dismiss();
                }
            }).show();
        });
    }

    final void trySaveSignature() {
        Bitmap bitmap = signatureView.getTransparentSignatureBitmap(false);
        File saveFile = saveSignatureBitmapToFile(bitmap);

        // A null file means the write failed. The activity stays open with an error dialog, so the
        // user can press save again.
        if (saveFile != null) {
            postProcess(saveFile);
        } else {
            showErrorDialog("서명 이미지를 저장하지 못했습니다.", false);
        }
    }

    private File saveSignatureBitmapToFile(Bitmap bitmap) {
        // The current time in milliseconds is part of the name, so each save creates a new file in
        // the cache directory instead of overwriting an earlier one.
        File saveFile = new File(getCacheDir(), String.format(Locale.KOREAN, "signature_%d.png", System.currentTimeMillis()));
        try {
            OutputStream out = new FileOutputStream(saveFile);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            return saveFile;
        } catch (IOException e) {
            Log.e("SignatureActivity", "Signature save error", e);
            return null;
        }
    }

    private void postProcess(File signatureFile) {
        Intent intent = new Intent();
        // File is Serializable, so the result carries the path object itself. SurveyActivity reads
        // it back with getSerializableExtra.
        intent.putExtra(SIGNATURE_FILE_EXTRA_KEY, signatureFile);
        setResult(RESULT_OK, intent);
        finish();
    }
}
