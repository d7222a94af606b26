/*
 * Lets the user edit the four self-care item names, the reminder interval in hours, the nutrition
 * tonic time and the sleep start and end times, then saves them to the server. onCreate builds the
 * allowed picker slots and prefills the form from the user's pending next setting, else the
 * current one, else fixed defaults, then renders the times. Each picker callback replaces one
 * value and re-renders. Saving checks that the names are filled and that the tonic time lies
 * outside sleep, asks for confirmation, calls the API and stores the result on the User singleton.
 * In the entry mode the screen moves on to MainActivity after a save, and in other modes it just
 * finishes.
 */
package kr.co.solvobex.spww.common.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.NotificationSetting;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.main.activity.MainActivity;
import kr.co.solvobex.spww.main.util.AppMode;
import kr.co.solvobex.spww.main.view.ValuePickerDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelfCareNotificationSettingActivity extends BaseActivity {

    public static final String COME_FROM_EXTRA_KEY = "come_from";

    /**
     * Name fields for the four self-care items, each of which must be non-empty before a save goes
     * ahead.
     */
    private EditText restEditText;
    private EditText nutritionEditText;
    private EditText exerciseEditText;
    private EditText stressEditText;
    private TextView selfCareTimeTextView;
    private TextView nutritionTonicTimeTextView;
    private TextView sleepStartTimeTextView;
    private TextView sleepEndTimeTextView;

    /**
     * Reminder interval in hours. The picker offers 2 to 6 and maps them to list indexes 0 to 4 by
     * subtracting 2.
     */
    private int selfCareTimeIntervalHour;
    /**
     * Set in onCreate and replaced by the picker callbacks; they must be non-null before
     * updateTimeUI or the save check runs.
     */
    private Timepoint selfCareNutritionTonicTime;
    private Timepoint sleepStartTime;
    private Timepoint sleepEndTime;

    /**
     * Allowed picker slots, built once in onCreate before any picker can be opened.
     */
    private Timepoint[] selfCareNutritionTonicTimepoints;
    private Timepoint[] sleepStartTimepoints;
    private Timepoint[] sleepEndTimepoints;

    /**
     * Overwritten in onCreate by the intent extra. If that extra is absent the field becomes null,
     * which every mode check here treats like a non-entry mode.
     */
    private AppMode comeFrom = AppMode.ENTRY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_care_notification_setting);

        comeFrom = (AppMode) getIntent().getSerializableExtra(COME_FROM_EXTRA_KEY);

        View navBackButton = findViewById(R.id.nav_back_button);
        // In the entry flow the back button is hidden, and a successful save moves on to
        // MainActivity instead of finishing.
        if (comeFrom == AppMode.ENTRY) {
            navBackButton.setVisibility(View.GONE);
        } else {
            navBackButton.setOnClickListener(v -> {
                finish();
            });
        }

        restEditText = findViewById(R.id.self_care_rest_text);
        nutritionEditText = findViewById(R.id.self_care_nutrition_text);
        exerciseEditText = findViewById(R.id.self_care_exercise_text);
        stressEditText = findViewById(R.id.self_care_stress_text);

        findViewById(R.id.self_care_time_container).setOnClickListener(v -> {
            showSelfCareTimePicker();
        });
        selfCareTimeTextView = findViewById(R.id.self_care_time_text);

        findViewById(R.id.self_care_nutrition_tonic_time_container).setOnClickListener(v -> {
            showSelfCareNutritionTonicTimePicker();
        });
        nutritionTonicTimeTextView = findViewById(R.id.self_care_nutrition_tonic_time_text);

        findViewById(R.id.self_care_sleep_start_time_container).setOnClickListener(v -> {
            showSleepStartTimePicker();
        });
        sleepStartTimeTextView = findViewById(R.id.self_care_sleep_start_time_text);

        findViewById(R.id.self_care_sleep_end_time_container).setOnClickListener(v -> {
            showSleepEndTimePicker();
        });
        sleepEndTimeTextView = findViewById(R.id.self_care_sleep_end_time_text);

        // Checks run in order and stop at the first failure, so only one error dialog appears per
        // tap.
        findViewById(R.id.save_button).setOnClickListener(v -> {
            String restName = restEditText.getText().toString();
            if (TextUtils.isEmpty(restName)) {
                showErrorDialog("항목을 입력해주세요", "휴식 항목명을 입력해주세요.", false);
                return;
            }

            String nutritionName = nutritionEditText.getText().toString();
            if (TextUtils.isEmpty(nutritionName)) {
                showErrorDialog("항목을 입력해주세요", "영양 항목명을 입력해주세요.", false);
                return;
            }

            String exerciseName = exerciseEditText.getText().toString();
            if (TextUtils.isEmpty(exerciseName)) {
                showErrorDialog("항목을 입력해주세요", "운동 항목명을 입력해주세요.", false);
                return;
            }

            String stressName = stressEditText.getText().toString();
            if (TextUtils.isEmpty(stressName)) {
                showErrorDialog("항목을 입력해주세요", "스트레스관리 항목명을 입력해주세요.", false);
                return;
            }

            // The nutrition tonic time must not fall inside the sleep period
            boolean isNotificationTimeValid = true;
            // Worked case with sleep from 23:00 to 07:00: a 06:00 tonic is AM against a PM sleep
            // start and is earlier than 07:00, so it is rejected, while 08:00 passes. With an AM
            // sleep start such as 01:00, only times strictly between start and end are rejected,
            // so 01:00 itself is allowed.
            if (selfCareNutritionTonicTime.isAM()) {
                if (sleepStartTime.isPM()) {
                    // A PM sleep start means sleep crosses midnight and ends in the morning, since
                    // every end slot lies between 05:00 and 11:00, so an AM tonic conflicts only
                    // if it comes before the end time.
                    if (selfCareNutritionTonicTime.compareTo(sleepEndTime) < 0) {
                        isNotificationTimeValid = false;
                    }
                } else {
                    if (selfCareNutritionTonicTime.compareTo(sleepStartTime) > 0 &&
                            selfCareNutritionTonicTime.compareTo(sleepEndTime) < 0) {
                        isNotificationTimeValid = false;
                    }
                }
            } else {
                // Nutrition tonic notification is in PM
                if (sleepStartTime.isPM()) {
                    // A PM tonic fails only when it is after a PM sleep start, e.g. 23:30 against
                    // 23:00. Equal times pass, and any PM tonic passes when sleep starts in the
                    // AM.
                    if (selfCareNutritionTonicTime.compareTo(sleepStartTime) > 0) {
                        isNotificationTimeValid = false;
                    }
                }
            }
            if (!isNotificationTimeValid) {
                showErrorDialog(
                        "산전 영양제 시간 오류",
                        "산전 영양제의 알림시간은\n수면시간이 아니어야 합니다.",
                        false);
                return;
            }

            String title, message;
            // The confirmation tells the user whether the settings apply from now (entry) or from
            // the next wake-up time (other modes).
            if (comeFrom == AppMode.ENTRY) {
                title = "설정을 저장하시겠습니까?";
                message = "저장할 내용은 현재 시간부터 적용됩니다.";
            } else {
                title = "설정을 변경하시겠습니까?";
                message = "변경할 내용은 다음 기상시간부터 적용됩니다.";
            }
            new BellDialog(
                    this,
                    BellDialog.DialogType.WARN,
                    title, message,
                    new BellDialog.DoubleButtonClickListener() {
                        @Override
                        public void onYesClick(BellDialog dialog) {
                            dialog.dismiss();
                            // Saving starts only on yes; no just closes the dialog and leaves the
                            // form as edited.
                            trySave(restName, nutritionName, exerciseName, stressName);
                        }

                        @Override
                        public void onNoClick(BellDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        });

        // Built here so the arrays exist before any container click can open a picker.
        makeSelfCareNutritionTonicTimepoints();
        makeSleepTimepoints();

        NotificationSetting currentNotificationSetting;
        User user = User.getInstance();
        // A pending next setting, when present, is shown instead of the current one, and trySave
        // writes every save made while a current setting exists into nextNotificationSetting.
        if (user.nextNotificationSetting == null) {
            currentNotificationSetting = user.currentNotificationSetting;
        } else {
            currentNotificationSetting = user.nextNotificationSetting;
        }

        if (currentNotificationSetting != null) {
            restEditText.setText(currentNotificationSetting.restName);
            nutritionEditText.setText(currentNotificationSetting.nutritionName);
            exerciseEditText.setText(currentNotificationSetting.exerciseName);
            stressEditText.setText(currentNotificationSetting.stressName);

            selfCareTimeIntervalHour = currentNotificationSetting.selfCareNotificationIntervalHour;
            selfCareNutritionTonicTime = currentNotificationSetting.getNutritionTonicTime();
            sleepStartTime = currentNotificationSetting.getSleepStartTime();
            sleepEndTime = currentNotificationSetting.getSleepEndTime();

        } else {
            // Defaults are a 2-hour interval, a tonic at 08:00 and sleep from 23:00 to 07:00, a
            // combination that passes the save check.
            restEditText.setText("스트레칭");
            nutritionEditText.setText("물 마시기");
            exerciseEditText.setText("걷기, 골반저근운동");
            stressEditText.setText("음악듣기, 심호흡");

            selfCareTimeIntervalHour = 2;
            selfCareNutritionTonicTime = new Timepoint(8, 0, 0);
            sleepStartTime = new Timepoint(23, 0, 0);
            sleepEndTime = new Timepoint(7, 0, 0);
        }

        updateTimeUI();
    }

    /**
     * Renders the interval and the three times in 12-hour form with a Korean AM or PM prefix.
     * Hours up to 12 are kept and later ones lose 12, so 23:00 shows as PM 11:00, 12:30 as PM
     * 12:30 and 00:30 as AM 00:30.
     */
    private void updateTimeUI() {

        selfCareTimeTextView.setText(String.format(
                Locale.KOREAN,
                "%d시간",
                selfCareTimeIntervalHour));

        String prefix = selfCareNutritionTonicTime.isAM() ? "오전 " : "오후 ";
        int hour = selfCareNutritionTonicTime.getHour() <= 12 ? selfCareNutritionTonicTime.getHour() :
                selfCareNutritionTonicTime.getHour() - 12;
        String timeString = String.format(
                Locale.KOREAN,
                "%02d:%02d",
                hour,
                selfCareNutritionTonicTime.getMinute());
        nutritionTonicTimeTextView.setText(prefix + timeString);

        prefix = sleepStartTime.isAM() ? "오전 " : "오후 ";
        hour = sleepStartTime.getHour() <= 12 ? sleepStartTime.getHour() :
                sleepStartTime.getHour() - 12;
        timeString = String.format(
                Locale.KOREAN,
                "%02d:%02d",
                hour,
                sleepStartTime.getMinute());
        sleepStartTimeTextView.setText(prefix + timeString);

        prefix = sleepEndTime.isAM() ? "오전 " : "오후 ";
        hour = sleepEndTime.getHour() <= 12 ? sleepEndTime.getHour() :
                sleepEndTime.getHour() - 12;
        timeString = String.format(
                Locale.KOREAN,
                "%02d:%02d",
                hour,
                sleepEndTime.getMinute());
        sleepEndTimeTextView.setText(prefix + timeString);
    }

    /**
     * Sends the settings while a loading dialog is shown. Times go out in 24-hour HH:mm form
     * without seconds, e.g. 23:00 stays 23:00 and 8:00 becomes 08:00, unlike the 12-hour display.
     */
    final void trySave(String restName, String nutritionName, String exerciseName, String stressName) {
        showLoadingDialog();

        String tonicTimeString = String.format(
                Locale.KOREAN,
                "%02d:%02d",
                selfCareNutritionTonicTime.getHour(),
                selfCareNutritionTonicTime.getMinute());
        String sleepStartTimeString = String.format(
                Locale.KOREAN,
                "%02d:%02d",
                sleepStartTime.getHour(),
                sleepStartTime.getMinute());
        String sleepEndTimeString = String.format(
                Locale.KOREAN,
                "%02d:%02d",
                sleepEndTime.getHour(),
                sleepEndTime.getMinute());

        // Argument order is the four names, the interval in hours, then the tonic, sleep start and
        // sleep end strings.
        Call<NotificationSetting> updateNotificationSetting = ApiManager.getUserService().updateNotificationSetting(
                restName, nutritionName, exerciseName, stressName,
                selfCareTimeIntervalHour, tonicTimeString, sleepStartTimeString, sleepEndTimeString);
        // Retrofit on Android delivers these callbacks on the main thread, so the dialogs are
        // shown directly from them.
        updateNotificationSetting.enqueue(new Callback<NotificationSetting>() {
            @Override
            public void onResponse(Call<NotificationSetting> call, Response<NotificationSetting> response) {
                dismissLoadingDialog();
                if (response.isSuccessful()) {
                    NotificationSetting notificationSetting = (NotificationSetting) response.body().clone();

                    // Update the user with the saved notification setting
                    User user = User.getInstance();
                    // The first saved setting becomes current right away. Once one exists, each
                    // later save is kept as the pending next setting.
                    if (user.currentNotificationSetting == null) {
                        user.currentNotificationSetting = notificationSetting;
                    } else {
                        user.nextNotificationSetting = notificationSetting;
                    }

                    String title;
                    String message;
                    if (comeFrom == AppMode.ENTRY) {
                        title = "설정이 저장되었습니다";
                        message = "저장된 내용은 현재 시간부터 적용됩니다.";
                    } else {
                        title = "설정이 변경되었습니다";
                        message = "변경된 내용은 다음 기상시간부터 적용됩니다.";
                    }
                    new BellDialog(
                            SelfCareNotificationSettingActivity.this,
                            BellDialog.DialogType.INFO,
                            title,
                            message,
                            dialog -> {
                                dialog.dismiss();
                                // The entry flow continues to the main screen, and other modes
                                // return to the screen beneath this one.
                                if (comeFrom == AppMode.ENTRY) {
                                    moveTo(MainActivity.class);
                                } else {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    // An unsuccessful HTTP response is turned into an ApiException carrying the
                    // server's error text and passed to onFailure, so both paths share one error
                    // dialog.
                    String error = ApiManager.getErrorMessage(response.errorBody());
                    onFailure(call, new ApiException(error));
                }
            }

            @Override
            public void onFailure(Call<NotificationSetting> call, Throwable t) {
                dismissLoadingDialog();
                // The loading dialog is closed first in every case, and a canceled call then ends
                // without an error dialog.
                if (call.isCanceled()) {
                    return;
                }

                String errorMessage;
                // Server errors show their own message, while any other throwable is logged and
                // reported as a generic network error.
                if (t instanceof ApiException) {
                    errorMessage = t.getMessage();
                } else {
                    Log.e("SCNotiSettingActivity", "UpdateNotificationSetting API error", t);
                    errorMessage = "네트워크 오류가 발생했습니다.";
                }
                showErrorDialog(errorMessage, false);
            }
        });
    }

    private void showSelfCareTimePicker() {
        hideActiveKeyboard();

        ValuePickerDialogFragment valuePickerDialog = new ValuePickerDialogFragment();
        String[] timeValues = new String[]{"2시간", "3시간", "4시간", "5시간", "6시간"};
        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("title", "시간 선택");
        dialogBundle.putString("message", "몇 시간마다 알림을 받으실 것인지 선택해주세요");
        dialogBundle.putStringArray("values", timeValues);
        // Index equals hours minus 2, e.g. a stored 4 preselects index 2, and a choice at index 3
        // is saved as 5 hours.
        dialogBundle.putInt("current_value", selfCareTimeIntervalHour - 2);
        valuePickerDialog.setArguments(dialogBundle);

        valuePickerDialog.setOnValueChangeListener((picker, oldVal, newVal) -> {
            selfCareTimeIntervalHour = newVal + 2;
            updateTimeUI();
        });

        valuePickerDialog.show(getSupportFragmentManager(), "SelfCareTimePickerDialog");
    }

    private void showSelfCareNutritionTonicTimePicker() {
        hideActiveKeyboard();

        // Passing false selects the 12-hour AM/PM picker, opened at the current value and limited
        // to the prebuilt slots.
        TimePickerDialog dialog = TimePickerDialog.newInstance(
                (view, hourOfDay, minute, second) -> {
                    selfCareNutritionTonicTime = new Timepoint(hourOfDay, minute, second);
                    updateTimeUI();
                },
                selfCareNutritionTonicTime.getHour(),
                selfCareNutritionTonicTime.getMinute(),
                false);
        dialog.setSelectableTimes(selfCareNutritionTonicTimepoints);
        dialog.show(getFragmentManager(), "SelfCareNutritionTonicTimePicker");
    }

    private void showSleepStartTimePicker() {
        hideActiveKeyboard();

        TimePickerDialog dialog = TimePickerDialog.newInstance(
                (view, hourOfDay, minute, second) -> {
                    sleepStartTime = new Timepoint(hourOfDay, minute, second);
                    updateTimeUI();
                },
                sleepStartTime.getHour(),
                sleepStartTime.getMinute(),
                false);
        dialog.setSelectableTimes(sleepStartTimepoints);
        dialog.show(getFragmentManager(), "SleepStartTimePicker");
    }

    private void showSleepEndTimePicker() {
        hideActiveKeyboard();

        TimePickerDialog dialog = TimePickerDialog.newInstance(
                (view, hourOfDay, minute, second) -> {
                    sleepEndTime = new Timepoint(hourOfDay, minute, second);
                    updateTimeUI();
                },
                sleepEndTime.getHour(),
                sleepEndTime.getMinute(),
                false);
        dialog.setSelectableTimes(sleepEndTimepoints);
        dialog.show(getFragmentManager(), "SleepEndTimePicker");
    }

    /**
     * Allowed tonic times in 10-minute steps are 05:00 to 23:50 (114 slots), then 00:00 to 01:50
     * (12) and 02:00, 127 in all, so 02:10 to 04:50 cannot be picked.
     */
    private void makeSelfCareNutritionTonicTimepoints() {
        List<Timepoint> timepointList = new ArrayList<>();

        for (int i = 5; i <= 23; i++) {
            for (int j = 0; j <= 50; j += 10) {
                Timepoint tp = new Timepoint(i, j);
                timepointList.add(tp);
            }
        }

        for (int i = 0; i <= 1; i++) {
            for (int j = 0; j <= 50; j += 10) {
                Timepoint tp = new Timepoint(i, j);
                timepointList.add(tp);
            }
        }

        timepointList.add(new Timepoint(2, 0));
        selfCareNutritionTonicTimepoints = timepointList.toArray(new Timepoint[0]);
    }

    /**
     * Sleep start slots run from 20:00 to 23:50 (24), then 00:00 to 01:50 (12), plus 02:00, 37 in
     * all.
     */
    private void makeSleepTimepoints() {
        List<Timepoint> timepointList = new ArrayList<>();

        for (int i = 20; i <= 23; i++) {
            for (int j = 0; j <= 50; j += 10) {
                Timepoint tp = new Timepoint(i, j);
                timepointList.add(tp);
            }
        }

        for (int i = 0; i <= 1; i++) {
            for (int j = 0; j <= 50; j += 10) {
                Timepoint tp = new Timepoint(i, j);
                timepointList.add(tp);
            }
        }

        timepointList.add(new Timepoint(2, 0));
        sleepStartTimepoints = timepointList.toArray(new Timepoint[0]);
        // toArray has already put the slots into a new array, so the list can be cleared and
        // reused for the end times.
        timepointList.clear();

        // Sleep end slots run from 05:00 to 10:50 (36), plus the single 11:00 added below, 37 in
        // all, so the last end slot is 11:00 rather than 11:50.
        for (int i = 5; i <= 10; i++) {
            for (int j = 0; j <= 50; j += 10) {
                Timepoint tp = new Timepoint(i, j);
                timepointList.add(tp);
            }
        }

        timepointList.add(new Timepoint(11, 0));
        sleepEndTimepoints = timepointList.toArray(new Timepoint[0]);
    }
}
