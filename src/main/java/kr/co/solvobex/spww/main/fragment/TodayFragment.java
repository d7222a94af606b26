/*
 * Shows the self-care dashboard for one day: a header with the date, pregnancy progress and a
 * survey button, then per-category counts and scores. Each onResume redraws the header from the
 * cached User singleton and then chains two requests: first the self-care day for `date`, then, on
 * success, the current user. After the user is refreshed, a pending to-do may open in a separate
 * activity. The loading dialog opened before the first request is closed by whichever callback
 * ends the chain. A calendar result replaces `date`, and cancel results from the to-do screens are
 * remembered so the same to-do is not reopened on every resume.
 */
package kr.co.solvobex.spww.main.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.PerformHistory;
import kr.co.solvobex.spww.common.model.SelfCareDay;
import kr.co.solvobex.spww.common.model.TakeHistory;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.main.activity.MainActivity;
import kr.co.solvobex.spww.main.activity.SelfCareCalendarActivity;
import kr.co.solvobex.spww.main.activity.SelfCareEditActivity;
import kr.co.solvobex.spww.main.activity.SelfCareNotificationActivity;
import kr.co.solvobex.spww.main.activity.SelfCareNutrientNotificationActivity;
import kr.co.solvobex.spww.main.util.Constants;

import org.joda.time.DateTime;
import org.joda.time.Days;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TodayFragment extends BaseFragment {

    /**
     * Day being displayed. It starts as the moment the fragment was created and is replaced only
     * by a calendar result, so it carries over across resumes until another day is picked.
     */
    private Date date = new Date();

    /**
     * Request codes that onActivityResult uses to tell which launched screen has returned.
     */
    private static final int SELF_CARE_CALENDAR_ACTIVITY_REQUEST_CODE = 1;
    private static final int SELF_CARE_NOTIFICATION_ACTIVITY_REQUEST_CODE = 2;
    private static final int SELF_CARE_NUTRIENT_NOTIFICATION_ACTIVITY_REQUEST_CODE = 3;
    /**
     * Ids of perform-history to-dos that the user dismissed with a cancel result. They are checked
     * before reopening, so a dismissed to-do is not shown again while this fragment instance
     * lives.
     */
    private List<Integer> closedSelfCareNotificationIds = new ArrayList<>();
    /**
     * Id of the last dismissed nutrient to-do. Only one id is kept, so dismissing a newer one
     * replaces it. Because it starts at 0, a take history with id 0 counts as already dismissed.
     */
    private int closedSelfCareNutrientNotificationId = 0;

    private TextView dateTextView;
    private TextView pregnantPastDayTextView;
    private View surveyButtonContainerView;
    private TextView surveyButtonTextView;
    private View surveyButtonIconView;
    private View selfCareContentContainerView;
    private TextView restTitleTextView;
    private TextView restCountTextView;
    private TextView restScoreTextView;
    private TextView nutritionTitleTextView;
    private TextView nutritionCountTextView;
    private TextView nutritionScoreTextView;
    private TextView exerciseTitleTextView;
    private TextView exerciseCountTextView;
    private TextView exerciseScoreTextView;
    private TextView stressTitleTextView;
    private TextView stressCountTextView;
    private TextView stressScoreTextView;
    private Button editButton;

    /**
     * Last successfully fetched day. It is null until the first response and is passed as-is to
     * the edit screen.
     */
    private SelfCareDay selfCareDay;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_today, container, false);

        view.findViewById(R.id.nav_calendar_button).setOnClickListener(v -> {
            openSelfCareCalendarActivity();
        });

        dateTextView = view.findViewById(R.id.date_text);
        pregnantPastDayTextView = view.findViewById(R.id.pregnant_past_day_text);
        surveyButtonContainerView = view.findViewById(R.id.survey_button_container);
        surveyButtonTextView = view.findViewById(R.id.survey_button_text);
        surveyButtonIconView = view.findViewById(R.id.survey_button_icon);
        // Switches the host MainActivity to the lesson-list page. The cast assumes the host is
        // always MainActivity, and the null check covers a tap that arrives after detach.
        surveyButtonContainerView.setOnClickListener(v -> {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.showFragment(Constants.LESSON_LIST_INDEX);
            }
        });

        selfCareContentContainerView = view.findViewById(R.id.self_care_content_container);
        restTitleTextView = view.findViewById(R.id.self_care_rest_text);
        restCountTextView = view.findViewById(R.id.self_care_rest_count_text);
        restScoreTextView = view.findViewById(R.id.self_care_rest_score_text);
        nutritionTitleTextView = view.findViewById(R.id.self_care_nutrition_text);
        nutritionCountTextView = view.findViewById(R.id.self_care_nutrition_count_text);
        nutritionScoreTextView = view.findViewById(R.id.self_care_nutrition_score_text);
        exerciseTitleTextView = view.findViewById(R.id.self_care_exercise_text);
        exerciseCountTextView = view.findViewById(R.id.self_care_exercise_count_text);
        exerciseScoreTextView = view.findViewById(R.id.self_care_exercise_score_text);
        stressTitleTextView = view.findViewById(R.id.self_care_stress_text);
        stressCountTextView = view.findViewById(R.id.self_care_stress_count_text);
        stressScoreTextView = view.findViewById(R.id.self_care_stress_score_text);
        editButton = view.findViewById(R.id.self_care_edit_button);

        editButton.setOnClickListener(v -> {
            openSelfCareEditActivity();
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The header is drawn first because it needs only cached user data. The fetch chain then
        // refreshes the self-care section and the user, so header changes from the fresh user data
        // show up on the following resume.
        updateTopContainerUI();
        tryFetchSelfCareDay();
    }


    private void tryFetchSelfCareDay() {
        showLoadingDialog();
        // Hidden until a response arrives, so the previous day's numbers are never shown under the
        // new date. Both stay hidden if the request fails.
        selfCareContentContainerView.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);

        // The API receives the day as a yyyy-MM-dd string built from the current `date` field.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN);
        Call<SelfCareDay> call = ApiManager.getAlarmService().fetchSelfCareDay(dateFormat.format(date));
        call.enqueue(new Callback<SelfCareDay>() {
            @Override
            public void onResponse(Call<SelfCareDay> call, Response<SelfCareDay> response) {
                // Retrofit still delivers the callback after the fragment is detached, and
                // touching views or getActivity() at that point would fail.
                if (!isAdded()) {
                    // NOTE: 프래그먼트가 붙어 있지 않으면 결과를 무시한다.
                    return;
                }

                // On success the loading dialog stays open; tryFetchMe closes it, so a single
                // dialog covers both requests.
                if (response.isSuccessful()) {
                    selfCareDay = response.body();
                    updateSelfCareContentContainerUI();
                    tryFetchMe();
                } else {
                    // An HTTP error response is routed into onFailure wrapped in ApiException, so
                    // the server's message reaches the error dialog instead of the generic network
                    // text.
                    onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                }
            }

            @Override
            public void onFailure(Call<SelfCareDay> call, Throwable t) {
                if (!isAdded()) {
                    // NOTE: 프래그먼트가 붙어 있지 않으면 결과를 무시한다.
                    return;
                }
                dismissLoadingDialog();

                // A cancelled call closes the dialog but shows no error.
                if (call.isCanceled()) {
                    return;
                }

                String message;
                // Only ApiException carries a message meant for the user. Any other throwable is a
                // transport problem: it is logged and replaced by a generic network-error text.
                if (t instanceof ApiException) {
                    message = t.getMessage();
                } else {
                    Log.e(TodayFragment.class.getSimpleName(), "FetchSelfCareDay API error", t);
                    message = "네트워크 오류가 발생했습니다.";
                }
                showErrorDialog(message, false);
            }
        });
    }

    private void updateTopContainerUI() {
        User me = User.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy년 M월 d일 E요일", Locale.KOREAN);
        dateTextView.setText(dateFormat.format(this.date));

        // Counts days from the last menstruation date to the displayed day and splits them into
        // whole weeks and leftover days. For example, 17 days gives "임신 2주 3일". 14 days gives "임신
        // 2주" with no day part. 5 days has zero weeks, so the day part is always added, giving "임신
        // 5일".
        int daysDifference = Days.daysBetween(new DateTime(me.lastMenstruationAt), new DateTime(this.date)).getDays();
        int weeksDifference = daysDifference / 7; // 한 주 = 7일
        int daysOfLastWeekDifference = daysDifference % 7;

        String pregnantPastDayText = "임신";
        if (weeksDifference > 0) {
            pregnantPastDayText += String.format(Locale.KOREAN, " %d주", weeksDifference);
        }
        if (weeksDifference == 0 || daysOfLastWeekDifference > 0) {
            pregnantPastDayText += String.format(Locale.KOREAN, " %d일", daysOfLastWeekDifference);
        }
        pregnantPastDayTextView.setText(pregnantPastDayText);

        // The survey button has three states: hidden once surveys 2 and 3 are both DONE, a filled
        // prompt while either one is open, and otherwise an outlined countdown.
        if (me.survey2Status.equalsIgnoreCase("DONE") && me.survey3Status.equalsIgnoreCase("DONE")) {
            surveyButtonContainerView.setVisibility(View.GONE);
        } else if (me.isSurvey2Opened() || me.isSurvey3Opened()) {
            surveyButtonContainerView.setVisibility(View.VISIBLE);
            surveyButtonContainerView.setBackgroundResource(R.drawable.roundrect_7350e8);
            surveyButtonTextView.setText("설문에 응답해주세요");
            surveyButtonTextView.setTextColor(Color.parseColor("#ffffff"));
            surveyButtonIconView.setVisibility(View.VISIBLE);
        } else {
            int survey_number;
            int d_day;
            // The countdown targets survey 3 once survey 2 is done, and survey 2 otherwise. d_day
            // counts whole days from now, not from the displayed `date`, to that survey's open
            // date. An opening 4 days and a few hours away yields "2차 설문 D-4".
            if (me.survey2Status.equalsIgnoreCase("DONE")) {
                survey_number = 3;
                DateTime survey3OpenedDate = me.getSurvey3OpenedDate();
                d_day = Days.daysBetween(new DateTime(), survey3OpenedDate).getDays();
            } else {
                survey_number = 2;
                DateTime survey2OpenedDate = me.getSurvey2OpenedDate();
                d_day = Days.daysBetween(new DateTime(), survey2OpenedDate).getDays();
            }
            surveyButtonContainerView.setVisibility(View.VISIBLE);
            surveyButtonContainerView.setBackgroundResource(R.drawable.roundrect_border_7350e8);
            surveyButtonTextView.setText(String.format(Locale.KOREAN, "%d차 설문 D-%d", survey_number, d_day));
            surveyButtonTextView.setTextColor(Color.parseColor("#7350e8"));
            surveyButtonIconView.setVisibility(View.GONE);
        }
    }

    private void updateSelfCareContentContainerUI() {
        // If any part is missing, the section and the edit button stay hidden, which lets the
        // lines below dereference notificationSetting and points without checks.
        if (selfCareDay == null || selfCareDay.notificationSetting == null || selfCareDay.points == null) {
            selfCareContentContainerView.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            return;
        }

        // Each category shows its performed count from this map as "N회" and its score as a
        // percentage; for example, point 80 becomes "80%", coloured by points.getPointColor for
        // that score.
        Map<String, Integer> performedCounts = selfCareDay.getPerformedCounts();

        restTitleTextView.setText(selfCareDay.notificationSetting.restName);
        restCountTextView.setText(String.format(Locale.KOREAN, "%d회", performedCounts.get("rest_perform_count")));
        restScoreTextView.setText(String.format(Locale.KOREAN, "%d%%", selfCareDay.points.restPerformPoint));
        restScoreTextView.setTextColor(selfCareDay.points.getPointColor(selfCareDay.points.restPerformPoint));

        nutritionTitleTextView.setText(selfCareDay.notificationSetting.nutritionName);
        nutritionCountTextView.setText(String.format(Locale.KOREAN, "%d회", performedCounts.get("nutrition_perform_count")));
        nutritionScoreTextView.setText(String.format(Locale.KOREAN, "%d%%", selfCareDay.points.nutritionPerformPoint));
        nutritionScoreTextView.setTextColor(selfCareDay.points.getPointColor(selfCareDay.points.nutritionPerformPoint));

        // Exercise reads workoutPerformPoint and stress reads stressRelievePerformPoint; these
        // point field names differ from the view names.
        exerciseTitleTextView.setText(selfCareDay.notificationSetting.exerciseName);
        exerciseCountTextView.setText(String.format(Locale.KOREAN, "%d회", performedCounts.get("exercise_perform_count")));
        exerciseScoreTextView.setText(String.format(Locale.KOREAN, "%d%%", selfCareDay.points.workoutPerformPoint));
        exerciseScoreTextView.setTextColor(selfCareDay.points.getPointColor(selfCareDay.points.workoutPerformPoint));

        stressTitleTextView.setText(selfCareDay.notificationSetting.stressName);
        stressCountTextView.setText(String.format(Locale.KOREAN, "%d회", performedCounts.get("stress_perform_count")));
        stressScoreTextView.setText(String.format(Locale.KOREAN, "%d%%", selfCareDay.points.stressRelievePerformPoint));
        stressScoreTextView.setTextColor(selfCareDay.points.getPointColor(selfCareDay.points.stressRelievePerformPoint));

        selfCareContentContainerView.setVisibility(View.VISIBLE);

        // Editing is offered only when the server marks the day as editable.
        int visibility = selfCareDay.isEditable ? View.VISIBLE : View.GONE;
        editButton.setVisibility(visibility);
    }

    private void tryFetchMe() {
        // Runs only after a successful self-care day fetch. It refreshes the User singleton that
        // showSelfCareNotificationTodoIfExists reads.
        Call<User> call = ApiManager.getUserService().fetchMe();
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (!isAdded()) {
                    // NOTE: 프래그먼트가 붙어 있지 않으면 결과를 무시한다.
                    return;
                }

                if (response.isSuccessful()) {
                    User.getInstance().setFromUser(response.body());
                    // Closes the dialog opened by tryFetchSelfCareDay before any to-do activity or
                    // info dialog can appear.
                    dismissLoadingDialog();
                    showSelfCareNotificationTodoIfExists();
                } else {
                    onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                if (!isAdded()) {
                    // NOTE: 프래그먼트가 붙어 있지 않으면 결과를 무시한다.
                    return;
                }
                dismissLoadingDialog();

                if (call.isCanceled()) {
                    return;
                }

                // A failed user fetch is only logged. The self-care section is already drawn, and
                // no to-do check runs.
                Log.e(TodayFragment.class.getSimpleName(), "FetchMe API error", t);
            }
        });
    }
    private void showSelfCareNotificationTodoIfExists() {
        User me = User.getInstance();
        // Nothing to do when there is neither a nutrient to-do nor any perform to-do.
        if (me.performHistoriesTodo.isEmpty() && me.takeHistoryTodo == null) {
            return;
        }

        // The nutrient to-do takes priority: whenever it is present, perform to-dos are not
        // considered in this pass, even if the nutrient one was dismissed and is skipped.
        if (me.takeHistoryTodo!= null) {
            if (closedSelfCareNutrientNotificationId != me.takeHistoryTodo.id) {
                openSelfCareNutrientNotificationActivity(me.takeHistoryTodo);
            }
            return;
        }

        // Only the last entry in the to-do list is examined. It opens as a notification if its
        // alarm time falls within the last selfCareNotificationIntervalHour hours. With an
        // interval of 2, an alarm 1 hour ago opens the to-do screen, while one 3 hours ago falls
        // through to the info dialog pointing to the edit button.
        PerformHistory selfCarePerformHistory = me.performHistoriesTodo.get(me.performHistoriesTodo.size() - 1);
        boolean needsToShowTodo = (new DateTime(selfCarePerformHistory.alarmAt)).isAfter((new DateTime()).minusHours(me.currentNotificationSetting.selfCareNotificationIntervalHour));
        if (needsToShowTodo) {
            // A dismissed to-do stays quiet, and the fallback info dialog is not shown for it
            // either.
            if (closedSelfCareNotificationIds.contains(selfCarePerformHistory.id)) {
                return;
            }
            openSelfCareNotificationActivity(selfCarePerformHistory);
        } else {
            BaseActivity activity = (BaseActivity)getActivity();
            // isAdded is checked again because this runs at the end of a network callback, and the
            // dialog needs a live activity window.
            if (activity != null && isAdded()) {
                new BellDialog(activity,
                        BellDialog.DialogType.INFO,
                        "자가간호 수행 기록",
                        "기록하지 않은 자가간호 수행이 있어요.\n하단의 '수정하기' 버튼을 눌러 수행 기록을 추가해주세요!",
                        "닫기",
                        dialog -> dialog.dismiss()).show();
            }
        }
    }

    private void openSelfCareNotificationActivity(PerformHistory performHistoryTodo) {
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, SelfCareNotificationActivity.class);
            intent.putExtra("perform_history_todo", performHistoryTodo);
            // Launched for a result so that a cancel can be recorded in
            // closedSelfCareNotificationIds.
            startActivityForResult(intent, SELF_CARE_NOTIFICATION_ACTIVITY_REQUEST_CODE);
        }
    }

    private void openSelfCareNutrientNotificationActivity(TakeHistory takeHistoryTodo) {
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, SelfCareNutrientNotificationActivity.class);
            intent.putExtra("take_history_todo", takeHistoryTodo);
            // Launched for a result so that a dismissed nutrient to-do can be remembered in
            // closedSelfCareNutrientNotificationId.
            startActivityForResult(intent, SELF_CARE_NUTRIENT_NOTIFICATION_ACTIVITY_REQUEST_CODE);
        }
    }

    private void openSelfCareCalendarActivity() {
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity != null) {
            startActivityForResult(new Intent(activity, SelfCareCalendarActivity.class), SELF_CARE_CALENDAR_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A calendar OK result replaces the displayed day and returns early, skipping the
        // superclass call. The new day is loaded the next time onResume runs.
        if (requestCode == SELF_CARE_CALENDAR_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                date = (Date) data.getSerializableExtra(SelfCareCalendarActivity.SELF_CARE_SELECTED_DATE_EXTRA_KEY);
                Log.d("TodayFragment", "Date selected from calendar: " + date.toString());
                return;
            }
        } else if (requestCode == SELF_CARE_NOTIFICATION_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel result carries the id of the dismissed to-do; 0 is used when the extra
                // is absent.
                int performHistoryId = data.getIntExtra("perform_history_id", 0);
                closedSelfCareNotificationIds.add(performHistoryId);
            }
        } else if (requestCode == SELF_CARE_NUTRIENT_NOTIFICATION_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // Overwrites the single remembered nutrient id instead of adding to a list.
                closedSelfCareNutrientNotificationId = data.getIntExtra("take_history_id", 0);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openSelfCareEditActivity() {
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, SelfCareEditActivity.class);
            // Passes the currently loaded day. The edit button becomes visible only after a
            // complete day has been drawn.
            intent.putExtra("self_care_day", selfCareDay);
            startActivity(intent);
        }
    }

}
