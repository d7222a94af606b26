/*
 * Lets the user change one day's self-care record for a chosen time slot: whether rest, nutrition,
 * exercise and stress management were performed, and whether the prenatal supplement was taken.
 * onCreate reads a SelfCareDay from the intent and closes the screen if the day is not editable or
 * has no slots. It then decides which slots are editable (every slot for a past day, only slots
 * whose alarm has passed for today), builds a time label for each, and loads the latest one.
 * Button taps set nullable Boolean fields, and updateSelfCarePerformance repaints the form from
 * those fields; the time picker switches slots and reloads them. Saving sends the perform history
 * first and, only after that succeeds and a supplement row is shown, sends the take history,
 * replacing the cached records with the server's replies.
 */
package kr.co.solvobex.spww.main.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.PerformHistory;
import kr.co.solvobex.spww.common.model.SelfCareDay;
import kr.co.solvobex.spww.common.model.TakeHistory;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.main.view.ValuePickerDialogFragment;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelfCareEditActivity extends BaseActivity {

    /**
     * Intent extra key under which the caller puts a serializable SelfCareDay; onCreate reads it
     * back with getSerializableExtra.
     */
    public static final String SELF_CARE_DAY_EXTRA_KEY = "self_care_day";

    /**
     * Toggle text colors: NONE paints both buttons of a pair while the item is unanswered, YES
     * marks the chosen button and NO marks its partner.
     */
    private static final int STATUS_NONE_TEXT_COLOR = Color.parseColor("#707070");
    private static final int STATUS_NO_TEXT_COLOR = Color.parseColor("#a7a7a7");
    private static final int STATUS_YES_TEXT_COLOR = Color.parseColor("#ffffff");

    /**
     * Day handed over through the intent; set once in onCreate and only read afterwards.
     */
    private SelfCareDay selfCareDay;

    private TextView timeTextView;
    private Button restPerformedButton;
    private Button restUnperformedButton;
    private Button nutritionPerformedButton;
    private Button nutritionUnperformedButton;
    private Button exercisePerformedButton;
    private Button exerciseUnperformedButton;
    private Button stressPerformedButton;
    private Button stressUnperformedButton;
    private Button nutritionTonicPerformedButton;
    private Button nutritionTonicUnperformedButton;

    /**
     * Each of these is three-valued: null means not answered yet and blocks saving, while true or
     * false comes from the loaded record or from the last button tapped in that pair.
     */
    private Boolean isRestPerformed;
    private Boolean isNutritionPerformed;
    private Boolean isExercisePerformed;
    private Boolean isStressPerformed;
    /**
     * Stays null whenever takeHistory is null, because loadSelfCarePerformance only reads a value
     * from an existing take record.
     */
    private Boolean isNutritionTonicPerformed;

    /**
     * Picker labels, one per entry of performHistories at the same index, in the form "HH:mm ~
     * HH:mm".
     */
    private String[] performHistoryTimes;
    /**
     * Editable prefix of selfCareDay.performHistories; an entry is replaced by the server's copy
     * after a successful save.
     */
    private List<PerformHistory> performHistories = new ArrayList<>();
    /**
     * Supplement record shown in the form. It is null when the day has none, or when the day is
     * today and its alarm time is still ahead.
     */
    private TakeHistory takeHistory = null;
    /**
     * Index of the slot being edited, shared by performHistories and performHistoryTimes.
     */
    private int currentPerformHistoryIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_self_care_edit);

        // getSerializableExtra yields null when the extra is absent, and the check below handles
        // that case the same as a day that is not editable.
        selfCareDay = (SelfCareDay) getIntent().getSerializableExtra(SELF_CARE_DAY_EXTRA_KEY);

        if (selfCareDay == null || !selfCareDay.isEditable) {
            Toast.makeText(this, "수정할 수 없는 수행 정보입니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A day without perform histories has no slot to edit. The supplement is edited along with
        // a slot, so a take record alone is not enough.
        if (selfCareDay.performHistories == null || selfCareDay.performHistories.isEmpty()) {
            Toast.makeText(this, "수정할 수행 정보가 없습니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The header date comes from the first perform history. The same date decides below
        // whether the day is today.
        Date alarmDate = selfCareDay.performHistories.get(0).alarmAt;

        // The back arrow asks for confirmation before closing, since choices that were not saved
        // are lost. onBackPressed below only shows a hint, so this dialog is the one way to leave
        // the screen.
        findViewById(R.id.nav_back_button).setOnClickListener(v -> new BellDialog(SelfCareEditActivity.this,
                BellDialog.DialogType.WARN, "정말로 닫으시겠습니까?",
                "자가간호 수행 정보를 저장하셨는지 확인해주세요",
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
                }).show());

        // Pattern E with Locale.KOREAN prints the short Korean weekday name next to the year,
        // month and day.
        SimpleDateFormat alarmDateTextFormatter = new SimpleDateFormat("yyyy년 M월 d일 E요일",
                Locale.KOREAN);
        ((TextView) findViewById(R.id.date_text)).setText(alarmDateTextFormatter.format(alarmDate));
        findViewById(R.id.time_container).setOnClickListener(v -> showTimePicker());
        timeTextView = findViewById(R.id.time_text);

        // The buttons must be looked up here before loadSelfCarePerformance runs at the end of
        // onCreate, because updateSelfCarePerformance paints those fields.
        bindSelfCareContents();

        // Items are checked in a fixed order and only the first unanswered one is reported. The
        // supplement is checked only while takeHistory is set, matching the row's visibility.
        // Passing these checks is what lets trySavePerformHistory and trySaveTakeHistory unbox the
        // Boolean fields without hitting null.
        findViewById(R.id.self_care_edit_button).setOnClickListener(v -> {
            if (isRestPerformed == null) {
                showErrorDialog("수행 여부를 체크해주세요", "휴식 수행 여부를 체크해주세요",
                        false);
                return;
            } else if (isNutritionPerformed == null) {
                showErrorDialog("수행 여부를 체크해주세요", "영양 수행 여부를 체크해주세요",
                        false);
                return;
            } else if (isExercisePerformed == null) {
                showErrorDialog("수행 여부를 체크해주세요", "운동 수행 여부를 체크해주세요",
                        false);
                return;
            } else if (isStressPerformed == null) {
                showErrorDialog("수행 여부를 체크해주세요", "스트레스관리 수행 여부를 체크해주세요",
                        false);
                return;
            } else if (takeHistory != null && isNutritionTonicPerformed == null) {
                showErrorDialog("수행 여부를 체크해주세요", "산전영양제 수행 여부를 체크해주세요",
                        false);
                return;
            }

            trySave();
        });

        // One snapshot of the current time is used for the day test and for every slot test, so
        // all of them judge against the same moment.
        DateTime nowDateTime = new DateTime();
        int performHistoryBaseIndex;
        // An alarm date later than midnight today takes the today branch. An earlier date, or one
        // exactly at midnight, takes the past-day branch.
        if (new DateTime(alarmDate).isAfter(nowDateTime.withTimeAtStartOfDay())) {
            // For today, only time slots whose alarm has already passed are editable
            int performHistoryEditableIndex = -1;
            // The loop stops at the first alarm still in the future, so it expects
            // performHistories in ascending alarmAt order. The index keeps the last slot whose
            // alarm is at or before now, or -1 when none has passed yet. With alarms at 09:00,
            // 13:00 and 17:00 and the time now 14:00, it ends at 1, so two slots are offered.
            for (int i = 0; i < selfCareDay.performHistories.size(); i++) {
                PerformHistory performHistory = selfCareDay.performHistories.get(i);
                if (new DateTime(performHistory.alarmAt).isAfter(nowDateTime)) {
                    break;
                }
                performHistoryEditableIndex = i;
            }

            performHistoryBaseIndex = performHistoryEditableIndex;

            // isAfter is false for an equal time, so a supplement alarm at exactly now is already
            // offered. A later alarm hides the supplement row for today.
            takeHistory = selfCareDay.takeHistory != null
                    ? !new DateTime(selfCareDay.takeHistory.alarmAt).isAfter(nowDateTime) ? selfCareDay.takeHistory
                    : null : null;
        } else {
            // For a past day every slot is editable.
            performHistoryBaseIndex = selfCareDay.performHistories.size() - 1;

            takeHistory = selfCareDay.takeHistory;
        }

        // The array has base index plus one entries, so a base of -1 gives an empty array and the
        // loop adds no slots.
        performHistoryTimes = new String[performHistoryBaseIndex + 1];
        for (int i = 0; i <= performHistoryBaseIndex; i++) {
            PerformHistory performHistory = selfCareDay.performHistories.get(i);
            performHistories.add(performHistory);

            DateTime endDateTime = new DateTime(performHistory.alarmAt);
            // A slot's label runs from interval hours before its alarm up to the alarm itself. An
            // alarm at 13:00 with an interval of 4 gives "09:00 ~ 13:00".
            DateTime startDateTime = endDateTime.minusHours(performHistory.selfCareNotificationIntervalHour);
            performHistoryTimes[i] = String.format(Locale.KOREAN, "%02d:%02d ~ %02d:%02d",
                    startDateTime.getHourOfDay(), startDateTime.getMinuteOfHour(),
                    endDateTime.getHourOfDay(), endDateTime.getMinuteOfHour());
        }
        // The screen opens on the latest editable slot. With an empty list this is -1, but the
        // check below returns before the index is used.
        currentPerformHistoryIndex = performHistories.size() - 1;

        // Nothing is editable when no perform history was collected, as for today before its
        // first alarm.
        if (performHistories.isEmpty()) {
            Toast.makeText(this, "수정할 수행 정보가 없습니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Fills the form from the opening slot and the take record chosen above.
        loadSelfCarePerformance();
    }

    @Override
    public void onBackPressed() {
        // The system back key only shows this hint and leaves the screen open. Closing goes
        // through the confirmation dialog on the back arrow.
        Toast.makeText(this, "이전 화면으로 돌아가시려면, 좌측 상단의 화살표 버튼을 눌러주세요",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the four item names from the day's notification settings and wires each yes/no pair. A
     * tap stores true or false in the matching field and repaints every row.
     */
    private void bindSelfCareContents() {
        TextView restTextView = findViewById(R.id.self_care_rest_text);
        TextView nutritionTextView = findViewById(R.id.self_care_nutrition_text);
        TextView exerciseTextView = findViewById(R.id.self_care_exercise_text);
        TextView stressTextView = findViewById(R.id.self_care_stress_text);
        TextView nutritionTonicTextView = findViewById(R.id.self_care_nutrition_tonic_text);

        restTextView.setText(selfCareDay.notificationSetting.restName);
        nutritionTextView.setText(selfCareDay.notificationSetting.nutritionName);
        exerciseTextView.setText(selfCareDay.notificationSetting.exerciseName);
        stressTextView.setText(selfCareDay.notificationSetting.stressName);

        // The supplement label is fixed text; it does not come from the notification settings.
        nutritionTonicTextView.setText("산전영양제");

        restPerformedButton = findViewById(R.id.self_care_rest_performed_button);
        restPerformedButton.setOnClickListener(v -> {
            isRestPerformed = true;
            updateSelfCarePerformance();
        });

        restUnperformedButton = findViewById(R.id.self_care_rest_unperformed_button);
        restUnperformedButton.setOnClickListener(v -> {
            isRestPerformed = false;
            updateSelfCarePerformance();
        });

        nutritionPerformedButton = findViewById(R.id.self_care_nutrition_performed_button);
        nutritionPerformedButton.setOnClickListener(v -> {
            isNutritionPerformed = true;
            updateSelfCarePerformance();
        });

        nutritionUnperformedButton = findViewById(R.id.self_care_nutrition_unperformed_button);
        nutritionUnperformedButton.setOnClickListener(v -> {
            isNutritionPerformed = false;
            updateSelfCarePerformance();
        });

        exercisePerformedButton = findViewById(R.id.self_care_exercise_performed_button);
        exercisePerformedButton.setOnClickListener(v -> {
            isExercisePerformed = true;
            updateSelfCarePerformance();
        });

        exerciseUnperformedButton = findViewById(R.id.self_care_exercise_unperformed_button);
        exerciseUnperformedButton.setOnClickListener(v -> {
            isExercisePerformed = false;
            updateSelfCarePerformance();
        });

        stressPerformedButton = findViewById(R.id.self_care_stress_performed_button);
        stressPerformedButton.setOnClickListener(v -> {
            isStressPerformed = true;
            updateSelfCarePerformance();
        });

        stressUnperformedButton = findViewById(R.id.self_care_stress_unperformed_button);
        stressUnperformedButton.setOnClickListener(v -> {
            isStressPerformed = false;
            updateSelfCarePerformance();
        });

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
    }

    /**
     * Replaces the editing fields with the selected slot's stored answers, dropping any unsaved
     * taps made for the previous slot, then repaints. The supplement answer always comes from the
     * single takeHistory, whatever slot is picked.
     */
    private void loadSelfCarePerformance() {
        timeTextView.setText(performHistoryTimes[currentPerformHistoryIndex]);

        PerformHistory performHistory = performHistories.get(currentPerformHistoryIndex);
        isRestPerformed = performHistory.isRestPerformed();
        isNutritionPerformed = performHistory.isNutritionPerformed();
        isExercisePerformed = performHistory.isExercisePerformed();
        isStressPerformed = performHistory.isStressPerformed();
        // With no take record the supplement field stays null. The save check and the repaint both
        // treat that as an absent row.
        isNutritionTonicPerformed = takeHistory == null ? null : takeHistory.isTaken();

        updateSelfCarePerformance();
    }

    /**
     * Repaints every row from the fields. A null field paints both buttons in the neutral style,
     * and true or false highlights the matching button and grays out its partner.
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

        // The supplement row is hidden entirely, not just left unpainted, while there is no take
        // record. It is looked up again on each repaint.
        View nutritionTonicContainerView = findViewById(R.id.self_care_nutrition_tonic_container);
        if (takeHistory == null) {
            nutritionTonicContainerView.setVisibility(View.GONE);
        } else {
            nutritionTonicContainerView.setVisibility(View.VISIBLE);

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
    }

    /**
     * Passes the slot labels and the current index to the picker through its argument bundle. When
     * a new slot is picked, it becomes current and its stored answers are loaded.
     */
    private void showTimePicker() {
        ValuePickerDialogFragment valuePickerDialogFragment = new ValuePickerDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", "시간 선택");
        args.putString("message", "수정할 자가간호 수행 시간대를 선택해주세요");
        args.putStringArray("values", performHistoryTimes);
        args.putInt("current_value", currentPerformHistoryIndex);
        valuePickerDialogFragment.setArguments(args);
        valuePickerDialogFragment.setOnValueChangeListener((view1, oldValue, newValue) -> {
            // The new index is read back from the picker view, and the form reloads at once,
            // discarding taps that were not saved.
            currentPerformHistoryIndex = view1.getValue();
            loadSelfCarePerformance();
        });
        valuePickerDialogFragment.show(getSupportFragmentManager(), "SelfCareTimePickerDialog");
    }

    /**
     * The loading dialog stays up across both chained requests. Every ending, whether success,
     * error or cancellation, dismisses it in a callback.
     */
    private void trySave() {
        showLoadingDialog();
        trySavePerformHistory();
    }

    /**
     * Encodes the four answers as PERFORM or NOT_PERFORM and sends them for the current slot's id.
     * On success the cached record is replaced. The save then either finishes or moves on to the
     * supplement request.
     */
    private void trySavePerformHistory() {
        PerformHistory performHistory = performHistories.get(currentPerformHistoryIndex);
        String editedIsRestPerformed = isRestPerformed ? "PERFORM" : "NOT_PERFORM";
        String editedIsNutritionPerformed = isNutritionPerformed ? "PERFORM" : "NOT_PERFORM";
        String editedIsExercisePerformed = isExercisePerformed ? "PERFORM" : "NOT_PERFORM";
        String editedIsStressPerformed = isStressPerformed ? "PERFORM" : "NOT_PERFORM";
        ApiManager.getAlarmService().editPerformHistory(performHistory.id, editedIsRestPerformed,
                editedIsNutritionPerformed, editedIsExercisePerformed, editedIsStressPerformed)
                .enqueue(new Callback<PerformHistory>() {
            @Override
            public void onResponse(Call<PerformHistory> call, Response<PerformHistory> response) {
                if (!response.isSuccessful()) {
                    // A non-success response is turned into an ApiException carrying the server's
                    // error message. It then goes through onFailure, so server errors and
                    // transport errors share one error path.
                    onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                    return;
                }

                // The cached record becomes the server's reply, so the reload below shows what was
                // actually stored.
                performHistories.set(currentPerformHistoryIndex, response.body());

                // The completed dialog appears only after every needed request has succeeded. The
                // supplement request starts only once the perform history is saved. If that second
                // request fails, the perform history change has already been stored.
                if (takeHistory == null) {
                    loadSelfCarePerformance();
                    dismissLoadingDialog();
                    showEditCompletedDialog();
                } else {
                    trySaveTakeHistory();
                }
            }

            @Override
            public void onFailure(Call<PerformHistory> call, Throwable t) {
                dismissLoadingDialog();
                // A canceled call still dismisses the loading dialog but shows no error.
                if (call.isCanceled()) {
                    return;
                }

                String errorMessage;
                // Messages from ApiException are shown as they are; any other throwable is logged
                // and replaced with a general network error message.
                if (t instanceof ApiException) {
                    errorMessage = t.getMessage();
                } else {
                    Log.e(SelfCareEditActivity.class.getSimpleName(), "EditPerformHistory API error", t);
                    errorMessage = "네트워크 오류가 발생했습니다.";
                }
                showErrorDialog(errorMessage, false);
            }
        });
    }

    /**
     * Sends the supplement answer as TAKE or NOT_TAKE for the take record's id. It runs only after
     * the perform history save, and only while takeHistory is set.
     */
    private void trySaveTakeHistory() {
        String editedIsNutritionTonicTaken;
        if (isNutritionTonicPerformed) {
            editedIsNutritionTonicTaken = "TAKE";
        } else {
            editedIsNutritionTonicTaken = "NOT_TAKE";
        }
        ApiManager.getAlarmService().editTakeHistory(takeHistory.id, editedIsNutritionTonicTaken).enqueue(new Callback<TakeHistory>() {
            @Override
            public void onResponse(Call<TakeHistory> call, Response<TakeHistory> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                    return;
                }

                // The server's copy replaces the cached take record, so loadSelfCarePerformance
                // then reads the stored isTaken value.
                takeHistory = response.body();

                loadSelfCarePerformance();
                dismissLoadingDialog();
                showEditCompletedDialog();
            }

            @Override
            public void onFailure(Call<TakeHistory> call, Throwable t) {
                dismissLoadingDialog();
                if (call.isCanceled()) {
                    return;
                }

                String errorMessage;
                if (t instanceof ApiException) {
                    errorMessage = t.getMessage();
                } else {
                    Log.e(SelfCareEditActivity.class.getSimpleName(), "EditTakeHistory API error", t);
                    errorMessage = "네트워크 오류가 발생했습니다.";
                }
                showErrorDialog(errorMessage, false);
            }
        });
    }

    /**
     * Builds the success message from the current slot's label, naming the supplement only when a
     * take record was saved too. A slot labeled "09:00 ~ 13:00" with a supplement produces "09:00
     * ~ 13:00 의 자가간호 및 산전영양제 수행 정보가 정상적으로 수정되었습니다".
     */
    private void showEditCompletedDialog() {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(performHistoryTimes[currentPerformHistoryIndex])
                .append(" 의 자가간호");

        if (takeHistory != null) {
            messageBuilder.append(" 및 산전영양제");
        }

        messageBuilder.append(" 수행 정보가 정상적으로 수정되었습니다");

        // Dialog::dismiss serves as the single-button listener, so tapping closes the dialog and
        // the screen stays open for editing another slot.
        new BellDialog(SelfCareEditActivity.this, BellDialog.DialogType.INFO,
                "정보가 수정되었습니다", messageBuilder.toString(), Dialog::dismiss).show();
    }

}
