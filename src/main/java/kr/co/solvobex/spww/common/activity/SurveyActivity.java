/*
 * Shows a numbered survey web page in a WebView, sending the user's access token as a bearer
 * header when one exists, and lets the page tell the app when it is finished. The page calls
 * completeSurvey1 to finish without a signature, or requestSignature, which opens
 * SignatureActivity; the signature file comes back through onActivityResult. tryCompleteSurvey
 * uploads the survey number and the optional signature PNG as multipart and marks the matching
 * status DONE on the shared User singleton. After survey 1 it moves on to the tutorial, and after
 * the others it shows a thank-you dialog and closes. The close button reads those same User
 * statuses to decide whether to warn about unsaved answers.
 */
package kr.co.solvobex.spww.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.api.response.SurveyResponse;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.common.util.Events;
import kr.co.solvobex.spww.common.util.SPWWWebChromeClient;
import kr.co.solvobex.spww.common.util.SPWWWebViewClient;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.main.util.AppMode;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SurveyActivity extends BaseActivity {

    /**
     * The page calls these methods through the name registered with addJavascriptInterface.
     * WebView runs them on its own thread, not the main thread, so each hands its work to the main
     * thread, where dialogs can be made.
     */
    private class SurveyWebViewJavascriptInterface {
        @JavascriptInterface
        public void completeSurvey1() {
            Log.d("SurveyWebJSInterface", "completeSurvey1");

            // Null means no signature part is added to the upload.
            runOnUiThread(() -> tryCompleteSurvey(null));
        }

        @JavascriptInterface
        public void requestSignature() {
            Log.d("SurveyWebJSInterface", "requestSignature");

            // The message embeds the survey number. Its only button opens the signature screen,
            // whose result arrives in onActivityResult under SIGNATURE_ACTIVITY_REQUEST_CODE.
            runOnUiThread(() -> new BellDialog(SurveyActivity.this, BellDialog.DialogType.WARN,
                    "서명이 필요합니다", surveyType + "차 설문지 작성에 대한 기프티콘 지급을\n" +
                    "위해 서명이 필요합니다.\n" +
                    "서명작성 화면이 뜨면, 손으로\n" +
                    "서명을 써주세요.", "서명하러 가기", new BellDialog.SingleButtonClickListener() {
                @Override
                public void onClick(BellDialog dialog) {
                    dialog.dismiss();
                    openSignatureActivity();
                }
            }).show());
        }
    }

    /**
     * An intent without this extra yields 0, which onCreate treats as an invalid survey.
     */
    public static final String SURVEY_TYPE_EXTRA_KEY = "survey_type";
    /**
     * Lets onActivityResult tell the signature screen's result apart from any other result, which
     * is passed to the superclass.
     */
    private static final int SIGNATURE_ACTIVITY_REQUEST_CODE = 1;

    /**
     * The screen starts in sensor landscape, and the rotate button switches between the two sensor
     * modes.
     */
    private int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    /**
     * Expected to be 1, 2 or 3, matching the three status and completion-time pairs on User.
     */
    private int surveyType = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        surveyType = getIntent().getIntExtra(SURVEY_TYPE_EXTRA_KEY, 0);
        if (surveyType == 0) {
            Toast.makeText(this, "유효하지 않은 설문지입니다", Toast.LENGTH_SHORT).show();
            finish();
        }

        ((TextView) findViewById(R.id.nav_title_text)).setText(String.format(Locale.KOREAN, "%d차 설문지", surveyType));

        // 네비게이션 바 - 닫기 버튼
        findViewById(R.id.nav_close_button).setOnClickListener((v) -> {
            final User user = User.getInstance();

            // Warns unless the status for this survey's number reads DONE, compared ignoring case.
            // For example, survey 2 with survey2Status "done" closes at once, while survey 2 with
            // any other status asks first.
            if (!(surveyType == 1 && user.survey1Status.equalsIgnoreCase("DONE")) &&
                    !(surveyType == 2 && user.survey2Status.equalsIgnoreCase("DONE")) &&
                    !(surveyType == 3 && user.survey3Status.equalsIgnoreCase("DONE"))) {
                new BellDialog(this, BellDialog.DialogType.WARN,
                        "정말로 닫으시겠습니까?", "설문지를 임시 저장하셨는지 확인해주세요",
                        new BellDialog.DoubleButtonClickListener() {
                            @Override
                            public void onYesClick(BellDialog dialog) {
                                dialog.dismiss();
                                finish();
                            }

                            @Override
                            public void onNoClick(BellDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                finish();
            }
        });

        // 네비게이션 바 - 방향 전환 버튼
        findViewById(R.id.nav_rotate_button).setOnClickListener((v) -> {
            // Each press flips to the other mode, so two presses return the screen to landscape.
            if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            } else {
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }

            setRequestedOrientation(currentOrientation);
        });

        // 웹뷰
        WebView webView = findViewById(R.id.web_view);
        // JavaScript must be on for the page to reach the bridge. Turning off saved form data
        // keeps the WebView from storing what the user typed.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(false);
        // The page reaches the two bridge methods through the global object with this name, for
        // example by calling completeSurvey1 on it.
        webView.addJavascriptInterface(new SurveyWebViewJavascriptInterface(), "spwwAndroidApp");
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebChromeClient(new SPWWWebChromeClient());
        webView.setWebViewClient(new SPWWWebViewClient());

        Map<String, String> extraHeaders = new HashMap<>();
        // The Authorization header is added only when a token exists. Otherwise the page is
        // requested with no extra headers.
        if (!TextUtils.isEmpty(User.getInstance().accessToken)) {
            extraHeaders.put("Authorization", String.format("Bearer %s", User.getInstance().accessToken));
        }

        // The survey number is appended to the path, so survey 2 loads the page ending in /2.
        webView.loadUrl("https://survey.example/surveys/" + surveyType, extraHeaders);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed and only shows a hint, so the close button, with its unsaved-answers
        // warning, is the only way out.
        Toast.makeText(this, "설문을 종료하시려면, 좌측 상단의 닫기 버튼을 눌러주세요", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case SIGNATURE_ACTIVITY_REQUEST_CODE: {
                // A cancelled signature screen does nothing here, leaving the survey page open so
                // the page can ask again.
                if (resultCode == Activity.RESULT_OK) {
                    // Reads the File that SignatureActivity.postProcess put in the result.
                    File signatureFile = (File)data.getSerializableExtra(SignatureActivity.SIGNATURE_FILE_EXTRA_KEY);
                    if (signatureFile != null) {
                        tryCompleteSurvey(signatureFile);
                    } else {
                        showErrorDialog("오류가 발생했습니다", "서명을 저장하는 도중 오류가 발생했습니다. 다시 서명해주세요.", false);
                    }
                }
                break;
            }

            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * 서명 작성 화면으로 이동
     */
    private void openSignatureActivity() {
        // Survey 2 gets SURVEY_2 and any other number gets SURVEY_3. Both change only the wording
        // on the signature screen.
        final SignatureActivity.SignatureType signatureType = (surveyType == 2) ?
                SignatureActivity.SignatureType.SURVEY_2 : SignatureActivity.SignatureType.SURVEY_3;
        Intent intent = new Intent(SurveyActivity.this, SignatureActivity.class);
        intent.putExtra(SignatureActivity.SIGNATURE_TYPE_EXTRA_KEY, signatureType);
        startActivityForResult(intent, SIGNATURE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * 설문 완료 요청
     */
    private void tryCompleteSurvey(@Nullable File signatureFile) {
        // The loading dialog is dismissed on every outcome: on success, and in onFailure, which
        // also handles non-successful responses.
        showLoadingDialog();

        // The survey number travels as a text/plain form part, for example "3" for the third
        // survey.
        RequestBody surveyTypeBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(surveyType));

        // Stays null when no signature was given, as on the completeSurvey1 path.
        MultipartBody.Part part = null;
        if (signatureFile != null) {
            RequestBody signatureBody = RequestBody.create(MediaType.parse("image/png"), signatureFile);
            // The PNG is sent under the form field agreement_signature, using the cache file's own
            // name.
            part = MultipartBody.Part.createFormData("agreement_signature", signatureFile.getName(), signatureBody);
        }

        ApiManager.getUserService().completeSurvey(surveyTypeBody, part).enqueue(new Callback<SurveyResponse>() {
            @Override
            public void onResponse(@NonNull Call<SurveyResponse> call, @NonNull Response<SurveyResponse> response) {
                if (response.isSuccessful()) {
                    dismissLoadingDialog();

                    // The completion time from the server is stored on User along with the DONE
                    // status, so the close button later skips its warning for this survey.
                    Date completedAt = response.body().completedAt;

                    if (surveyType == 1) {
                        User.getInstance().survey1Status = "DONE";
                        User.getInstance().survey1CompletedAt = completedAt;
                        moveToTutorialActivity();
                    } else {
                        if (surveyType == 2) {
                            User.getInstance().survey2Status = "DONE";
                            User.getInstance().survey2CompletedAt = completedAt;
                        } else {
                            User.getInstance().survey3Status = "DONE";
                            User.getInstance().survey3CompletedAt = completedAt;
                        }

                        new BellDialog(SurveyActivity.this, BellDialog.DialogType.INFO,
                                "감사합니다", "기프티콘은 1주 이내에 지급됩니다",
                                new BellDialog.SingleButtonClickListener() {
                                    @Override
                                    public void onClick(BellDialog dialog) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).show();
                    }
                } else {
                    // A response that is not successful is sent through onFailure with the
                    // server's error message, so both kinds of error end in the same dialog.
                    onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                }
            }

            @Override
            public void onFailure(@NonNull Call<SurveyResponse> call, @NonNull Throwable t) {
                dismissLoadingDialog();
                // The loading dialog is dismissed before this check, so a cancelled call leaves no
                // spinner and shows no error.
                if (call.isCanceled()) return;

                String errorMessage;
                // Server messages carried by ApiException are shown as they are. Any other
                // throwable is logged and shown as a generic network error.
                if (t instanceof ApiException) {
                    errorMessage = t.getMessage();
                } else {
                    Log.e("SurveyActivity", "CompleteSurvey API error", t);
                    errorMessage = "네트워크 오류가 발생했습니다.";
                }
                showErrorDialog(errorMessage, false);
            }
        });
    }

    private void moveToTutorialActivity() {
        Intent intent = new Intent(SurveyActivity.this, TutorialActivity.class);
        // ENTRY makes the tutorial's last button continue to notification settings instead of just
        // closing.
        intent.putExtra(TutorialActivity.COME_FROM_EXTRA_KEY, AppMode.ENTRY);
        // Subscribers are told that survey 1 is finished before the screen moves on.
        EventBus.getDefault().post(new Events.Survey1DidFinish());
        moveTo(intent);
    }
}
