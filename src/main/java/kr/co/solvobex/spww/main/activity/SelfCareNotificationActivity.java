/*
 * Shows one self-care notification record received in the launching intent, lets the user mark
 * rest, nutrition, exercise and stress each as performed or not, and sends the four statuses to
 * the alarm service. onCreate reads the record, fills the date, time window and item names, wires
 * the yes/no button pairs, seeds four nullable Boolean fields from the record and paints the pairs
 * through updateSelfCarePerformance. Each button tap sets one field and repaints every pair, and
 * save runs trySave only once all four fields are set. A successful save opens a result dialog
 * whose confirm finishes with RESULT_OK, while the close button's confirm finishes with
 * RESULT_CANCELED; both return the record id.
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
import kr.co.solvobex.spww.common.model.PerformHistory;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.main.view.SelfCareResultDialog;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelfCareNotificationActivity extends BaseActivity {
    /**
     * Key under which the caller must put a serializable PerformHistory; without it onCreate
     * finishes at once.
     */
    public static final String PERFORM_HISTORY_TODO_EXTRA_KEY = "perform_history_todo";
    /**
     * Key for the record id in the result intent, set on both the cancel path and the successful
     * save path so the caller can tell which record was handled.
     */
    public static final String PERFORM_HISTORY_ID_EXTRA_KEY = "perform_history_id";
    /**
     * Text colors for the three button states: NONE for both buttons of an unanswered pair, NO for
     * the unchosen side of an answered pair, YES for the chosen side.
     */
    private static final int STATUS_NONE_TEXT_COLOR = Color.parseColor("#707070");
    private static final int STATUS_NO_TEXT_COLOR = Color.parseColor("#a7a7a7");
    private static final int STATUS_YES_TEXT_COLOR = Color.parseColor("#ffffff");

    /**
     * Non-null for the rest of the activity's life once onCreate passes its null check; the
     * listeners, trySave and the result dialog all read its id and fields.
     */
    PerformHistory performHistoryTodo;

    /**
     * Kept as fields because updateSelfCarePerformance restyles them on every tap; they are
     * assigned in bindSelfCareContents, which must run before the first repaint.
     */
    private Button restPerformedButton;
    private Button restUnperformedButton;
    private Button nutritionPerformedButton;
    private Button nutritionUnperformedButton;
    private Button exercisePerformedButton;
    private Button exerciseUnperformedButton;
    private Button stressPerformedButton;
    private Button stressUnperformedButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_care_notification);

        // getSerializableExtra returns null when the key is absent, which the check below handles;
        // a value of another type would fail this cast.
        performHistoryTodo = (PerformHistory) getIntent().getSerializableExtra(PERFORM_HISTORY_TODO_EXTRA_KEY);

        // Nothing can be shown or saved without the record, so the user is told to use the edit
        // screen instead, and the return keeps the setup below from dereferencing null.
        if (performHistoryTodo == null) {
            Toast.makeText(this, "잘못된 수행 알림입니다. \'수정하기\'를 통해 수행 기록을 체크해주세요.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Closing needs confirmation because the answers are not saved; confirming sets
        // RESULT_CANCELED with the record id, and declining only dismisses the dialog.
        findViewById(R.id.nav_close_button).setOnClickListener(view -> {
            BellDialog dialog = new BellDialog(
                    SelfCareNotificationActivity.this,
                    BellDialog.DialogType.WARN,
                    "정말로 닫으시겠습니까?",
                    "자가간호 수행을 저장하지 않으셨습니다.\n이대로 닫으시겠습니까?",
                    new BellDialog.DoubleButtonClickListener() {
                        @Override
                        public void onYesClick(BellDialog dialog) {
                            dialog.dismiss();
                            Intent result = new Intent();
                            result.putExtra(PERFORM_HISTORY_ID_EXTRA_KEY, performHistoryTodo.id);
                            setResult(RESULT_CANCELED, result);
                            finish();
                        }

                        @Override
                        public void onNoClick(BellDialog dialog) {
                            dialog.dismiss();
                        }
                    }
            );
            dialog.show();
        });



        TextView selfCareDateText = findViewById(R.id.date_text);
        // With Locale.KOREAN the E pattern yields a one-character weekday name, which the literal
        // suffix completes into the full Korean day name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy년 M월 d일 E요일", Locale.KOREAN);
        selfCareDateText.setText(dateFormat.format(performHistoryTodo.alarmAt));

        TextView selfCareTimeText = findViewById(R.id.time_text);

        // The shown window ends at the alarm time and starts the configured number of hours
        // earlier. Example: alarm at 14:30 with an interval of 3 gives 11:30 ~ 14:30; alarm at
        // 01:00 with 3 gives 22:00 ~ 01:00, since only hour and minute are printed.
        DateTime alarmAt = new DateTime(performHistoryTodo.alarmAt);
        DateTime notificationStartAt = alarmAt.minusHours(performHistoryTodo.selfCareNotificationIntervalHour);

        selfCareTimeText.setText(
                String.format(
                        Locale.KOREAN,
                        "지난 %d시간(%02d:%02d ~ %02d:%02d) 동안",
                        performHistoryTodo.selfCareNotificationIntervalHour,
                        notificationStartAt.getHourOfDay(),
                        notificationStartAt.getMinuteOfHour(),
                        alarmAt.getHourOfDay(),
                        alarmAt.getMinuteOfHour()
                )
        );

        // Must precede the seeding and repaint below, because it assigns the button fields that
        // updateSelfCarePerformance uses.
        bindSelfCareContents();

        // Fields are checked in the order rest, nutrition, exercise, stress; the first unset one
        // shows its own message and stops. trySave is reached only when all four are non-null,
        // which its unboxing relies on.
        findViewById(R.id.save_button).setOnClickListener(v -> {
            if (isRestPerformed == null) {
                showErrorDialog(
                        "수행 여부를 체크해주세요",
                        "휴식 수행 여부를 체크해주세요",
                        false
                );
                return;
            }

            if (isNutritionPerformed == null) {
                showErrorDialog(
                        "수행 여부를 체크해주세요",
                        "영양 수행 여부를 체크해주세요",
                        false
                );
                return;
            }

            if (isExercisePerformed == null) {
                showErrorDialog(
                        "수행 여부를 체크해주세요",
                        "운동 수행 여부를 체크해주세요",
                        false
                );
                return;
            }

            if (isStressPerformed == null) {
                showErrorDialog(
                        "수행 여부를 체크해주세요",
                        "스트레스관리 수행 여부를 체크해주세요",
                        false
                );
                return;
            }

            trySave();

        });

        // Seeds the answers from the record so previously saved choices show as selected; a null
        // value leaves that pair unanswered and blocks save until the user picks.
        isRestPerformed = performHistoryTodo.isRestPerformed();
        isNutritionPerformed = performHistoryTodo.isNutritionPerformed();
        isExercisePerformed = performHistoryTodo.isExercisePerformed();
        isStressPerformed = performHistoryTodo.isStressPerformed();

        // First paint of all four pairs, reflecting the seeded values.
        updateSelfCarePerformance();
    }

    /**
     * Overridden without calling super, so the back key never finishes the activity; the close
     * button is the only way out short of a successful save.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, "수행 여부 체크를 닫으시려면, 좌측 상단의 닫기 버튼을 눌러주세요", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the four item names and wires eight listeners. Each sets its field to true or false
     * and repaints all pairs, so repeated taps on the same button change nothing, and a tap on the
     * other side flips the answer.
     */
    private void bindSelfCareContents() {
        TextView restNameText = findViewById(R.id.self_care_rest_text);
        TextView nutritionNameText = findViewById(R.id.self_care_nutrition_text);
        TextView exerciseNameText = findViewById(R.id.self_care_exercise_text);
        TextView stressNameText = findViewById(R.id.self_care_stress_text);

        restNameText.setText(performHistoryTodo.restName);
        nutritionNameText.setText(performHistoryTodo.nutritionName);
        exerciseNameText.setText(performHistoryTodo.exerciseName);
        stressNameText.setText(performHistoryTodo.stressName);


        //휴식 수행 버튼 클릭
        restPerformedButton = findViewById(R.id.self_care_rest_performed_button);
        restPerformedButton.setOnClickListener(view -> {
            isRestPerformed = true;
            updateSelfCarePerformance();
        });


        //휴식 미수행 버튼 클릭
        restUnperformedButton = findViewById(R.id.self_care_rest_unperformed_button);
        restUnperformedButton.setOnClickListener(view -> {
            isRestPerformed = false;
            updateSelfCarePerformance();
        });

        //영양 수행 버튼 클릭
        nutritionPerformedButton = findViewById(R.id.self_care_nutrition_performed_button);
        nutritionPerformedButton.setOnClickListener(view -> {
            isNutritionPerformed = true;
            updateSelfCarePerformance();
        });

        //영양 미수행 버튼 클릭
        nutritionUnperformedButton = findViewById(R.id.self_care_nutrition_unperformed_button);
        nutritionUnperformedButton.setOnClickListener(view -> {
            isNutritionPerformed = false;
            updateSelfCarePerformance();
        });

        //운동 수행 버튼 클릭
        exercisePerformedButton = findViewById(R.id.self_care_exercise_performed_button);
        exercisePerformedButton.setOnClickListener(view -> {
            isExercisePerformed = true;
            updateSelfCarePerformance();
        });

        //운동 미수행 버튼 클릭
        exerciseUnperformedButton = findViewById(R.id.self_care_exercise_unperformed_button);
        exerciseUnperformedButton.setOnClickListener(view -> {
            isExercisePerformed = false;
            updateSelfCarePerformance();
        });

        //스트레스 수행 버튼 클릭
        stressPerformedButton = findViewById(R.id.self_care_stress_performed_button);
        stressPerformedButton.setOnClickListener(view -> {
            isStressPerformed = true;
            updateSelfCarePerformance();
        });

        //스트레스 미수행 버튼 클릭
        stressUnperformedButton = findViewById(R.id.self_care_stress_unperformed_button);
        stressUnperformedButton.setOnClickListener(view -> {
            isStressPerformed = false;
            updateSelfCarePerformance();
        });
    }

    //휴식, 영양, 운동, 스트레스 수행 여부 (null: 아직 선택하지 않음)
    private Boolean isRestPerformed = null;
    /**
     * The is*Performed fields are shared by the button listeners, the save check, trySave and
     * getPerformedCount.
     */
    private Boolean isNutritionPerformed = null;
    private Boolean isExercisePerformed = null;
    private Boolean isStressPerformed = null;

    /**
     * Each pair is a left and a right segment with three looks: unset puts the e2f4ee background
     * on both with NONE text; true gives the performed (left) button the 66d5b0 background with
     * YES text and the unperformed (right) one efefef with NO text; false mirrors that.
     */
    private void updateSelfCarePerformance() {
        if (isRestPerformed == null) {
            restPerformedButton.setTextColor(STATUS_NONE_TEXT_COLOR);
            restPerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_e2f4ee);
            restUnperformedButton.setTextColor(STATUS_NONE_TEXT_COLOR);
            restUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_e2f4ee);
        } else if (isRestPerformed) {
            restPerformedButton.setTextColor(STATUS_YES_TEXT_COLOR);
            restPerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_66d5b0);
            restUnperformedButton.setTextColor(STATUS_NO_TEXT_COLOR);
            restUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_efefef);
        } else {
            restPerformedButton.setTextColor(STATUS_NO_TEXT_COLOR);
            restPerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_efefef);
            restUnperformedButton.setTextColor(STATUS_YES_TEXT_COLOR);
            restUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_66d5b0);
        }

        if (isNutritionPerformed == null) {
            nutritionPerformedButton.setTextColor(STATUS_NONE_TEXT_COLOR);
            nutritionPerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_e2f4ee);
            nutritionUnperformedButton.setTextColor(STATUS_NONE_TEXT_COLOR);
            nutritionUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_e2f4ee);
        } else if (isNutritionPerformed) {
            nutritionPerformedButton.setTextColor(STATUS_YES_TEXT_COLOR);
            nutritionPerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_66d5b0);
            nutritionUnperformedButton.setTextColor(STATUS_NO_TEXT_COLOR);
            nutritionUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_efefef);
        } else {
            nutritionPerformedButton.setTextColor(STATUS_NO_TEXT_COLOR);
            nutritionPerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_efefef);
            nutritionUnperformedButton.setTextColor(STATUS_YES_TEXT_COLOR);
            nutritionUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_66d5b0);
        }

        if (isExercisePerformed == null) {
            exercisePerformedButton.setTextColor(STATUS_NONE_TEXT_COLOR);
            exercisePerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_e2f4ee);
            exerciseUnperformedButton.setTextColor(STATUS_NONE_TEXT_COLOR);
            exerciseUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_e2f4ee);
        } else if (isExercisePerformed) {
            exercisePerformedButton.setTextColor(STATUS_YES_TEXT_COLOR);
            exercisePerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_66d5b0);
            exerciseUnperformedButton.setTextColor(STATUS_NO_TEXT_COLOR);
            exerciseUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_efefef);
        } else {
            exercisePerformedButton.setTextColor(STATUS_NO_TEXT_COLOR);
            exercisePerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_efefef);
            exerciseUnperformedButton.setTextColor(STATUS_YES_TEXT_COLOR);
            exerciseUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_66d5b0);
        }

        if (isStressPerformed == null) {
            stressPerformedButton.setTextColor(STATUS_NONE_TEXT_COLOR);
            stressPerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_e2f4ee);
            stressUnperformedButton.setTextColor(STATUS_NONE_TEXT_COLOR);
            stressUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_e2f4ee);
        } else if (isStressPerformed) {
            stressPerformedButton.setTextColor(STATUS_YES_TEXT_COLOR);
            stressPerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_66d5b0);
            stressUnperformedButton.setTextColor(STATUS_NO_TEXT_COLOR);
            stressUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_efefef);
        } else {
            stressPerformedButton.setTextColor(STATUS_NO_TEXT_COLOR);
            stressPerformedButton.setBackgroundResource(R.drawable.round_left_corner_rect_efefef);
            stressUnperformedButton.setTextColor(STATUS_YES_TEXT_COLOR);
            stressUnperformedButton.setBackgroundResource(R.drawable.round_right_corner_rect_66d5b0);
        }
    }

    /**
     * The loading dialog shown here is dismissed on both the success and failure paths of the
     * callback below.
     */
    private void trySave() {
        showLoadingDialog();
        //수행 상태로 변환
        String restStatus = isRestPerformed ? "PERFORM" : "NOT_PERFORM";
        String nutritionStatus = isNutritionPerformed ? "PERFORM" : "NOT_PERFORM";
        String exerciseStatus = isExercisePerformed ? "PERFORM" : "NOT_PERFORM";
        String stressStatus = isStressPerformed ? "PERFORM" : "NOT_PERFORM";

        // The request carries the record id and the four statuses; enqueue runs it asynchronously,
        // and Retrofit on Android delivers the callback on the main thread, so the dialogs can be
        // touched directly.
        Call<PerformHistory> call = ApiManager.getAlarmService().editPerformHistory(
                performHistoryTodo.id,
                restStatus,
                nutritionStatus,
                exerciseStatus,
                stressStatus
        );

        call.enqueue(new Callback<PerformHistory>() {
            @Override
            public void onResponse(Call<PerformHistory> call, Response<PerformHistory> response) {
                if (response.isSuccessful()) {
                    dismissLoadingDialog();
                    showSelfCareResultDialog();
                } else {
                    // A non-2xx response is turned into an ApiException carrying the error body's
                    // message and passed to onFailure, so both failure kinds share one error path.
                    onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                }
            }

            @Override
            public void onFailure(Call<PerformHistory> call, Throwable t) {
                dismissLoadingDialog();

                // The loading dialog is dismissed before this check, so a cancelled call still
                // clears it but shows no error.
                if (call.isCanceled()) return;

                String errorMessage;
                // An ApiException's message is shown to the user as it stands; any other throwable
                // is logged and replaced by a generic network-error text.
                if (t instanceof ApiException) {
                    errorMessage = t.getMessage();
                } else {
                    Log.e("SCNotificationActivity", "EditPerformHistory API error", t);
                    errorMessage = "네트워크 오류가 발생했습니다.";
                }

                showErrorDialog(errorMessage, false);
            }
        });
    }

    /**
     * Counts the performed items and reports whether at least 2 of 4 were done. Example: rest and
     * exercise performed gives 2, so isMostPerformed is true; only stress performed gives 1, so
     * false. Confirming the dialog returns RESULT_OK with the record id and finishes.
     */
    private void showSelfCareResultDialog(){
        int performCount = getPerformedCount();
        boolean isMostPerformed = performCount >= 2;
        SelfCareResultDialog dialog = new SelfCareResultDialog(this, isMostPerformed, plainDialog -> {
            plainDialog.dismiss();

            Intent result = new Intent();
            result.putExtra(PERFORM_HISTORY_ID_EXTRA_KEY, performHistoryTodo.id);
            setResult(RESULT_OK, result);

            finish();
        });
        dialog.show();
    }

    /**
     * Reached only after the save check, when all four fields are non-null, so the unboxing here
     * holds; the result ranges from 0 to 4.
     */
    private int getPerformedCount(){
        int count = 0;
        if (isRestPerformed) ++count;
        if (isNutritionPerformed) ++count;
        if (isExercisePerformed) ++count;
        if (isStressPerformed) ++count;
        return count;
    }
}
