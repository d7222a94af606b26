/*
 * Shows one nutrient-taking record passed in through the intent, lets the user mark it taken or
 * not taken, and saves that choice to the server before returning the record id to the caller.
 * onCreate reads the record, fills in its alarm date and time, wires the two choice buttons and
 * preloads the record's earlier state. updateSelfCarePerformance repaints both buttons from the
 * shared nullable flag, and trySave sends that flag as a take type. On success,
 * showSelfCareResultDialog finishes with RESULT_OK, while the close button's confirm path finishes
 * with RESULT_CANCELED, and both carry the id.
 */
package kr.co.solvobex.spww.main.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.TakeHistory;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.main.view.SelfCareResultDialog;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelfCareNutrientNotificationActivity extends BaseActivity {

    /**
     * Key for the record id in the result intent, set on both the saved path and the
     * closed-without-saving path.
     */
    public static final String TAKE_HISTORY_ID_EXTRA_KEY = "take_history_id";
    /**
     * Key the launching intent must use to pass the TakeHistory as a Serializable; if it is absent
     * the activity shows a toast and finishes at once.
     */
    public static final String TAKE_HISTORY_TODO_EXTRA_KEY = "take_history_todo";

    /**
     * NONE colors both buttons before any choice; NO colors the unchosen button and YES (white)
     * the chosen one.
     */
    private static final int STATUS_NONE_TEXT_COLOR = Color.parseColor("#707070");
    private static final int STATUS_NO_TEXT_COLOR = Color.parseColor("#a7a7a7");
    private static final int STATUS_YES_TEXT_COLOR = Color.parseColor("#ffffff");

    TakeHistory takeHistoryTodo;
    /**
     * Tri-state: null means nothing chosen yet, which the save button refuses; true or false picks
     * the button styling and the TAKE or NOT_TAKE value sent by trySave.
     */
    private Boolean isNutritionTonicPerformed;

    private Button nutritionTonicPerformedButton;
    private Button nutritionTonicUnperformedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_care_nutrient_notification);

        // 수행하기 할일 지정
        takeHistoryTodo = (TakeHistory) getIntent().getSerializableExtra(TAKE_HISTORY_TODO_EXTRA_KEY);
        // Ends the activity before any view wiring, because every listener below dereferences
        // takeHistoryTodo.
        if (takeHistoryTodo == null) {
            Toast.makeText(this, "잘못된 수행 알림입니다. '수정하기'를 통해 수행 기록을 체크해주세요.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 닫기 버튼 대응
        findViewById(R.id.nav_close_button).setOnClickListener(v -> {
            // Asks for confirmation first; only the yes branch ends the activity, and the no
            // branch just closes the dialog.
            BellDialog dialog = new BellDialog(
                    this, BellDialog.DialogType.WARN,
                    "정말로 닫으시겠습니까?",
                    "산전영양제 수행을 저장하지 않으셨습니다.\n이대로 닫으시겠습니까?",
                    new BellDialog.DoubleButtonClickListener() {
                        @Override
                        public void onYesClick(BellDialog dialog) {
                            dialog.dismiss();

                            // 저장하지 않고 닫기
                            Intent resultIntent = new Intent();
                            // The id is returned even when nothing is saved, so the caller can
                            // tell which record was left unchanged.
                            resultIntent.putExtra(TAKE_HISTORY_ID_EXTRA_KEY, takeHistoryTodo.id);
                            setResult(RESULT_CANCELED, resultIntent);
                            finish();
                        }

                        @Override
                        public void onNoClick(BellDialog dialog) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        });

        // 일시 설정
        TextView dateText = findViewById(R.id.date_text);
        // The E pattern prints the Korean short weekday, which the literal 요일 suffix completes
        // into a full weekday name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy년 M월 d일 E요일", Locale.KOREAN);
        dateText.setText(formatter.format(takeHistoryTodo.alarmAt));

        TextView timeText = findViewById(R.id.time_text);
        // Converts the alarm time to a Joda DateTime in the default zone; %02d pads both fields,
        // so 9:05 is shown as 09:05.
        DateTime datetime = new DateTime(takeHistoryTodo.alarmAt);
        timeText.setText(String.format(Locale.KOREAN,"%02d:%02d", datetime.getHourOfDay(), datetime.getMinuteOfHour()));

        // 산전영양제 수행 여부 선택 처리
        nutritionTonicPerformedButton = findViewById(R.id.self_care_nutrition_tonic_performed_button);
        nutritionTonicPerformedButton.setOnClickListener(v -> {
            isNutritionTonicPerformed = true;
            updateSelfCarePerformance();
        });

        nutritionTonicUnperformedButton = findViewById(R.id.self_care_nutrition_tonic_unperformed_button);
        nutritionTonicUnperformedButton.setOnClickListener(v -> {
            isNutritionTonicPerformed = false;
            updateSelfCarePerformance();
        });

        // Save opens an error dialog instead of saving until a button has been pressed or the
        // record already had a state.
        findViewById(R.id.save_button).setOnClickListener(v -> {
            if (isNutritionTonicPerformed == null) {
                showErrorDialog("수행 여부를 체크해주세요",
                        "산전영양제 수행 여부를 체크해주세요",
                        false);
            } else {
                trySave();
            }
        });

        // 기록완료된 알림이라면, 이전 수행 정보를 미리 로딩
        isNutritionTonicPerformed = takeHistoryTodo.isTaken();
        // Paints the buttons once for the state loaded from the record, before any click.
        updateSelfCarePerformance();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed with a hint, so the screen is left only through the close dialog or a
        // completed save, both of which set a result.
        Toast.makeText(this, "수행 체크를 닫으시려면, 좌측 상단의 닫기 버튼을 눌러주세요", Toast.LENGTH_SHORT).show();
    }

    /**
     * Chosen button gets white text on the 66d5b0 shape and the other gets gray text on efefef;
     * with no choice, both get the neutral color on e2f4ee.
     */
    private void updateSelfCarePerformance() {
        if (isNutritionTonicPerformed == null) {
            nutritionTonicPerformedButton.setTextColor(STATUS_NONE_TEXT_COLOR);
            nutritionTonicPerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_e2f4ee);
            nutritionTonicUnperformedButton.setTextColor(STATUS_NONE_TEXT_COLOR);
            nutritionTonicUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_e2f4ee);
        } else if (isNutritionTonicPerformed) {
            nutritionTonicPerformedButton.setTextColor(STATUS_YES_TEXT_COLOR);
            nutritionTonicPerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_66d5b0);
            nutritionTonicUnperformedButton.setTextColor(STATUS_NO_TEXT_COLOR);
            nutritionTonicUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_efefef);
        } else {
            nutritionTonicPerformedButton.setTextColor(STATUS_NO_TEXT_COLOR);
            nutritionTonicPerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_efefef);
            nutritionTonicUnperformedButton.setTextColor(STATUS_YES_TEXT_COLOR);
            nutritionTonicUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_66d5b0);
        }
    }

    private void trySave() {
        // Unboxing depends on the save listener's null check, because a null flag would throw
        // here.
        String takeType = isNutritionTonicPerformed ? "TAKE" : "NOT_TAKE";

        // The loading dialog is dismissed on both the success path and the failure path below.
        showLoadingDialog();

        ApiManager.getAlarmService()
                .editTakeHistory(takeHistoryTodo.id, takeType)
                .enqueue(new Callback<TakeHistory>() {
                    @Override
                    public void onResponse(Call<TakeHistory> call, Response<TakeHistory> response) {
                        // A non-2xx response is routed into onFailure as an ApiException carrying
                        // the server's error text, so a single path builds the error dialog.
                        if (response.isSuccessful()) {
                            dismissLoadingDialog();
                            showSelfCareResultDialog();
                        } else {
                            onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                        }
                    }

                    @Override
                    public void onFailure(Call<TakeHistory> call, Throwable t) {
                        dismissLoadingDialog();

                        // A cancelled call ends quietly once the loading dialog has been
                        // dismissed.
                        if (call.isCanceled()) {
                            return;
                        }

                        String message;
                        // ApiException text comes from the server response and is shown as is; any
                        // other throwable is logged and replaced by a generic network-error
                        // message.
                        if (t instanceof ApiException) {
                            message = t.getMessage();
                        } else {
                            Log.e("SCNutriNotiActivity", "EditTakeHistory API error", t);
                            message = "네트워크 오류가 발생했습니다.";
                        }

                        showErrorDialog(message, false);
                    }
                });
    }

    private void showSelfCareResultDialog() {
        // The result dialog reflects the chosen outcome; only its confirm callback sets RESULT_OK
        // with the id and finishes.
        new SelfCareResultDialog(this, isNutritionTonicPerformed, dialog -> {
            dialog.dismiss();

            Intent resultIntent = new Intent();
            resultIntent.putExtra(TAKE_HISTORY_ID_EXTRA_KEY, takeHistoryTodo.id);
            setResult(RESULT_OK, resultIntent);
            finish();
        }).show();
    }
}
