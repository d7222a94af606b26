/*
 * Lets the user write or revise one diary entry, either to themselves or to the baby, chosen by
 * the "key_who" extra. onCreate reads both stored entries, the diary date and optional self-care
 * points from the intent, then fills the title, button label, text field, ratio and date. On
 * submit, the typed text replaces only the chosen entry, and both entries go to the diary service
 * together with the date. A successful save finishes the screen and posts a DiaryNeedUpdate event
 * carrying who. Only the top-left button can close the screen, and it asks for confirmation first.
 */
package kr.co.solvobex.spww.main.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.Locale;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.Points;
import kr.co.solvobex.spww.common.util.Events;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.main.util.Constants;
import kr.co.solvobex.spww.main.util.DateUtil;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 육아 일기 작성/수정화면
 */
public class DiaryEditActivity extends BaseActivity {
    /**
     * Both entries are sent on every save, so the entry not being edited goes back to the server
     * as it came in the intent; either may be null when the extra is absent.
     */
    private String diaryContentMe;
    private String diaryContentBaby;
    /**
     * The date is used twice: formatted by DateUtil for display, and passed unchanged to
     * writeDiary.
     */
    private String date;
    private EditText diaryContentText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_edit);

        // 0: 나, 그 외: 아가
        final int who = getIntent().getIntExtra("key_who", Constants.TO_ME);
        Points selfCarePoints = (Points) getIntent().getSerializableExtra("key_self_care_points");
        diaryContentMe = getIntent().getStringExtra("key_content_me");
        diaryContentBaby = getIntent().getStringExtra("key_content_baby");
        date = getIntent().getStringExtra("key_diary_date");

        // 닫기 버튼
        findViewById(R.id.nav_back_button).setOnClickListener(v -> {
            askBeforeFinish();
        });

        // 제목 설정
        TextView titleTextView = findViewById(R.id.nav_title_text);
        titleTextView.setText(who == Constants.TO_ME ? "나에게 으쌰으쌰 작성" : "아가에게 으쌰으쌰 작성");

        // 작성/수정하기 버튼
        Button editButton = findViewById(R.id.diary_edit_button);
        // The label depends on whether the selected entry is null or empty: empty gives the write
        // label, and any existing text gives the edit label.
        editButton.setText(TextUtils.isEmpty(who == Constants.TO_ME ? diaryContentMe : diaryContentBaby) ? "작성하기" : "수정하기");

        // 일기 내용
        diaryContentText = findViewById(R.id.diary_content);
        diaryContentText.setText(who == Constants.TO_ME ? diaryContentMe : diaryContentBaby);

        // 스스로 돌본 기록
        TextView selfCareRatioText = findViewById(R.id.self_care_ratio_text);
        if (selfCarePoints != null) {
            // The average is printed with %d followed by a literal percent sign, so an average of
            // 75 shows as "75%".
            selfCareRatioText.setText(String.format(Locale.KOREAN,"%d%%", selfCarePoints.getAveragePoint()));
            selfCareRatioText.setTextColor(selfCarePoints.getPointColor());
        } else {
            // With no points passed, the screen shows 0% in the bad-point color.
            selfCareRatioText.setText("0%");
            selfCareRatioText.setTextColor(Points.BAD_POINT_COLOR);
        }

        // 날짜 텍스트
        try {
            TextView dateText = findViewById(R.id.date_text);
            dateText.setText(DateUtil.convertDiaryDate(date));
        } catch (ParseException e) {
            // On a parse failure the date view keeps its layout text and the error is only logged.
            Log.e("diaryEdit", e.getMessage());
        }

        // button click listener
        editButton.setOnClickListener(v -> {
            hideActiveKeyboard();
            // TextUtils.isEmpty checks length only, so text made only of spaces passes this check
            // and is saved.
            if (TextUtils.isEmpty(diaryContentText.getText().toString())) {
                new BellDialog(DiaryEditActivity.this, BellDialog.DialogType.WARN, "오류", "내용을 입력해주세요.", Dialog::dismiss).show();
                return;
            }

            // Only the entry for who is overwritten here, before the request, so it changes even
            // if the save later fails.
            if (who == Constants.TO_ME) {
                diaryContentMe = diaryContentText.getText().toString();
            } else {
                diaryContentBaby = diaryContentText.getText().toString();
            }

            ApiManager.getDiaryService().writeDiary(diaryContentMe, diaryContentBaby, date).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) {
                        // The screen finishes before the event is posted; MainActivity forwards
                        // the event to the DiaryFragment if that fragment is showing.
                        finish();
                        EventBus.getDefault().post(new Events.DiaryNeedUpdate(who));
                    } else {
                        // Error responses go through onFailure as an ApiException, so the server's
                        // message is shown instead of the generic network text.
                        onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    // Cancelled calls end silently with no dialog.
                    if (call.isCanceled()) {
                        return;
                    }

                    String message = t instanceof ApiException ?
                            t.getMessage() : "네트워크 오류가 발생했습니다.";

                    showErrorDialog(message, false);
                }
            });

        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so system back never closes the screen. The wording depends only on
        // whether diaryContentMe is empty.
        String message = (TextUtils.isEmpty(diaryContentMe) ? "작성을" : "수정을") + " 종료하시려면, 좌측 상단의 화살표 버튼을 눌러주세요";
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * This dialog is the only way out: yes dismisses it and finishes, no just dismisses it. The
     * message depends on diaryContentMe, which a save attempt may already have filled.
     */
    private void askBeforeFinish() {
        BellDialog bellDialog;
        bellDialog = new BellDialog(DiaryEditActivity.this,
                BellDialog.DialogType.WARN,
                "정말로 닫으시겠습니까?",
                TextUtils.isEmpty(diaryContentMe) ? "작성 중이던 내용이 사라집니다." : "수정한 내용이 반영되지 않습니다.",
                new BellDialog.DoubleButtonClickListener () {
                    public void onYesClick(BellDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }

                    public void onNoClick(BellDialog dialog) {
                        dialog.dismiss();
                    }
                });

        bellDialog.show();
    }
}
