/*
 * Shows a list of survey cards and eight lesson cards, and refreshes them from the lesson-list API
 * each time the fragment resumes. onCreateView inflates the layout and fills parallel view arrays
 * by position. The success path of fetchLessonList then paints those arrays from the fetched
 * lessons and from the shared User singleton's survey fields. Taps on the cards go through
 * tryOpenSurvey or tryOpenLesson, which check their conditions and then start SurveyActivity or
 * LessonDetailActivity with the survey number or the lesson as an extra. A one-shot flag lets the
 * survey prompt dialog appear at most once per fragment instance, after the first successful
 * fetch.
 */
package kr.co.solvobex.spww.main.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.activity.SurveyActivity;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.Lesson;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.main.activity.LessonDetailActivity;

import org.joda.time.DateTime;
import org.joda.time.Days;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Views are bound and painted by fixed index: index i in every lesson array stands for
 * lessons.get(i), while the survey arrays hold cards in layout order rather than by survey number.
 */
public class LessonListFragment extends BaseFragment
{
    private static final int DOING_ICON_RES_ID =
            R.drawable.ic_survey_status_ing;

    private static final int DONE_ICON_RES_ID =
            R.drawable.ic_survey_status_completed;

    /**
     * Number of lesson cards in the layout; updateLessonViews reads exactly this many entries from
     * the fetched list, so the list must hold at least eight lessons.
     */
    private static final int LESSON_COUNT = 8;
    private static final int LOCKED_ICON_RES_ID =
            R.drawable.ic_survey_status_locked;

    /**
     * Number of survey cards in the layout; bindSurveyViews hides index 1 and makes index 2
     * display the second survey.
     */
    private static final int SURVEY_COUNT = 3;

    private static final int TODO_ICON_RES_ID =
            R.drawable.ic_survey_status_unlocked;

    private static final int LOCKED_BACKGROUND_COLOR =
            Color.parseColor("#efefef");

    private static final int TODO_BACKGROUND_COLOR =
            Color.parseColor("#ffffff");

    private static final int DOING_BACKGROUND_COLOR =
            Color.parseColor("#fffcf0");

    private static final int DONE_BACKGROUND_COLOR =
            Color.parseColor("#f2fAf8");

    private static final int SURVEY_LOCKED_TEXT_COLOR =
            Color.parseColor("#ff8e84");

    private static final int LESSON_LOCKED_TEXT_COLOR =
            Color.parseColor("#afafaf");

    private static final int SURVEY_TODO_TEXT_COLOR =
            Color.parseColor("#7350e8");

    private static final int LESSON_TODO_TEXT_COLOR =
            Color.parseColor("#afafaf");

    private static final int DOING_TEXT_COLOR =
            Color.parseColor("#ffb203");

    private static final int DONE_TEXT_COLOR =
            Color.parseColor("#1faa7c");

    /**
     * Hidden while a fetch is in flight and shown again only after a successful response has
     * repainted every card, so half-updated cards are not displayed.
     */
    private View contentContainerView;

    /**
     * Set only from a successful API response, so it is null until the first fetch completes; it
     * is replaced on every resume.
     */
    private List<Lesson> lessons;

    /**
     * Parallel arrays: element k of each array belongs to the same survey card, and
     * bindSurveyViews fills them.
     */
    private View[] surveyContainerViews = new View[SURVEY_COUNT];
    private TextView[] surveyTitleTextViews = new TextView[SURVEY_COUNT];
    private TextView[] surveyStatusTextViews = new TextView[SURVEY_COUNT];
    private ImageView[] surveyStatusImageViews = new ImageView[SURVEY_COUNT];

    /**
     * Parallel arrays for lesson cards: element i of each belongs to lesson card i+1 in the layout
     * and is painted from lessons.get(i).
     */
    private View[] lessonContainerViews = new View[LESSON_COUNT];
    private ImageView[] lessonThumbnailImageViews =
            new ImageView[LESSON_COUNT];
    private TextView[] lessonTitleTextViews = new TextView[LESSON_COUNT];
    private TextView[] lessonStatusTextViews = new TextView[LESSON_COUNT];
    private ImageView[] lessonStatusImageViews = new ImageView[LESSON_COUNT];

    /**
     * Starts true and is cleared the first time the prompt check runs, so the prompt is considered
     * at most once per fragment instance even though the list is refetched on every resume.
     */
    private boolean shouldShowSurveyPromoteDialog = true;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View root = inflater.inflate(
                R.layout.fragment_lesson_list,
                container,
                false);

        // On info button click
        root.findViewById(R.id.nav_info_button).setOnClickListener(v ->
        {
            // getActivity returns null once the fragment is detached, so a click that arrives late
            // must be ignored.
            final BaseActivity activity = (BaseActivity) getActivity();

            // Return if activity not exists
            if (activity == null)
                return;

            // Show info dialog
            new BellDialog(
                    activity,
                    BellDialog.DialogType.INFO,
                    "지식창고 안내",
                    "2주 후에 2차 설문지가 활성화됩니다.",
                    "닫기",
                    Dialog::dismiss)
                    .show();
        });

        // Set content container reference
        contentContainerView = root.findViewById(R.id.content_container);

        // Bind survey related views
        bindSurveyViews(root);

        // Bind lesson related views
        bindLessonViews(root);

        // Return inflated root view
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Fetching here rather than in onCreateView refreshes the statuses each time the user
        // returns, for example from the lesson or survey activities this fragment starts.
        fetchLessonList();
    }

    // Bind survey related views
    private void bindSurveyViews(View root)
    {
        // 1st survey views
        surveyContainerViews[0] = root.findViewById(R.id.survey_1_container);
        // Each card has its own set of ids, so the views are looked up one by one; the arrays are
        // full before any update runs, because the fetch starts in onResume, after onCreateView.
        surveyTitleTextViews[0] = root.findViewById(R.id.survey_1_title_text);
        surveyStatusTextViews[0] = root.findViewById(R.id.survey_1_status_text);
        surveyStatusImageViews[0] =
                root.findViewById(R.id.survey_1_status_image);

        // 2nd survey views
        surveyContainerViews[1] = root.findViewById(R.id.survey_2_container);
        surveyTitleTextViews[1] = root.findViewById(R.id.survey_2_title_text);
        surveyStatusTextViews[1] = root.findViewById(R.id.survey_2_status_text);
        surveyStatusImageViews[1] =
                root.findViewById(R.id.survey_2_status_image);

        // 3rd survey views
        surveyContainerViews[2] = root.findViewById(R.id.survey_3_container);
        surveyTitleTextViews[2] = root.findViewById(R.id.survey_3_title_text);
        surveyStatusTextViews[2] = root.findViewById(R.id.survey_3_status_text);
        surveyStatusImageViews[2] =
                root.findViewById(R.id.survey_3_status_image);

        // Set 1st survey container click listener
        surveyContainerViews[0].setOnClickListener(this::onSurvey1Click);

        // Hide 2nd survey container
        surveyContainerViews[1].setVisibility(View.GONE);

        // The 3rd survey container shows the 2nd survey
        surveyContainerViews[2].setOnClickListener(this::onSurvey2Click);
        // The title is set in code, so this card shows the second survey's title whatever the
        // layout holds for the third card.
        surveyTitleTextViews[2].setText("2차 설문지");
    }

    // On 1st survey click handler
    private void onSurvey1Click(View v)
    {
        // Try open survey
        tryOpenSurvey(1);
    }

    // On 2nd survey click handler
    private void onSurvey2Click(View v)
    {
        // Try open survey
        tryOpenSurvey(2);
    }

    // On 3rd survey click handler
    private void onSurvey3Click(View v)
    {
        // Try open survey
        tryOpenSurvey(3);
    }

    // Bind lesson related views
    private void bindLessonViews(View root)
    {
        // 1st lesson views
        lessonContainerViews[0] = root.findViewById(R.id.lesson_1_container);
        lessonThumbnailImageViews[0] =
                root.findViewById(R.id.lesson_1_thumbnail_image);
        lessonTitleTextViews[0] = root.findViewById(R.id.lesson_1_title_text);
        lessonStatusTextViews[0] = root.findViewById(R.id.lesson_1_status_text);
        lessonStatusImageViews[0] =
                root.findViewById(R.id.lesson_1_status_image);

        // 2nd lesson views
        lessonContainerViews[1] = root.findViewById(R.id.lesson_2_container);
        lessonThumbnailImageViews[1] =
                root.findViewById(R.id.lesson_2_thumbnail_image);
        lessonTitleTextViews[1] = root.findViewById(R.id.lesson_2_title_text);
        lessonStatusTextViews[1] = root.findViewById(R.id.lesson_2_status_text);
        lessonStatusImageViews[1] =
                root.findViewById(R.id.lesson_2_status_image);

        // 3rd lesson views
        lessonContainerViews[2] = root.findViewById(R.id.lesson_3_container);
        lessonThumbnailImageViews[2] =
                root.findViewById(R.id.lesson_3_thumbnail_image);
        lessonTitleTextViews[2] = root.findViewById(R.id.lesson_3_title_text);
        lessonStatusTextViews[2] = root.findViewById(R.id.lesson_3_status_text);
        lessonStatusImageViews[2] =
                root.findViewById(R.id.lesson_3_status_image);

        // 4th lesson views
        lessonContainerViews[3] = root.findViewById(R.id.lesson_4_container);
        lessonThumbnailImageViews[3] =
                root.findViewById(R.id.lesson_4_thumbnail_image);
        lessonTitleTextViews[3] = root.findViewById(R.id.lesson_4_title_text);
        lessonStatusTextViews[3] = root.findViewById(R.id.lesson_4_status_text);
        lessonStatusImageViews[3] =
                root.findViewById(R.id.lesson_4_status_image);

        // 5th lesson views
        lessonContainerViews[4] = root.findViewById(R.id.lesson_5_container);
        lessonThumbnailImageViews[4] =
                root.findViewById(R.id.lesson_5_thumbnail_image);
        lessonTitleTextViews[4] = root.findViewById(R.id.lesson_5_title_text);
        lessonStatusTextViews[4] = root.findViewById(R.id.lesson_5_status_text);
        lessonStatusImageViews[4] =
                root.findViewById(R.id.lesson_5_status_image);

        // 6th lesson views
        lessonContainerViews[5] = root.findViewById(R.id.lesson_6_container);
        lessonThumbnailImageViews[5] =
                root.findViewById(R.id.lesson_6_thumbnail_image);
        lessonTitleTextViews[5] = root.findViewById(R.id.lesson_6_title_text);
        lessonStatusTextViews[5] = root.findViewById(R.id.lesson_6_status_text);
        lessonStatusImageViews[5] =
                root.findViewById(R.id.lesson_6_status_image);

        // 7th lesson views
        lessonContainerViews[6] = root.findViewById(R.id.lesson_7_container);
        lessonThumbnailImageViews[6] =
                root.findViewById(R.id.lesson_7_thumbnail_image);
        lessonTitleTextViews[6] = root.findViewById(R.id.lesson_7_title_text);
        lessonStatusTextViews[6] = root.findViewById(R.id.lesson_7_status_text);
        lessonStatusImageViews[6] =
                root.findViewById(R.id.lesson_7_status_image);

        // 8th lesson views
        lessonContainerViews[7] = root.findViewById(R.id.lesson_8_container);
        lessonThumbnailImageViews[7] =
                root.findViewById(R.id.lesson_8_thumbnail_image);
        lessonTitleTextViews[7] = root.findViewById(R.id.lesson_8_title_text);
        lessonStatusTextViews[7] = root.findViewById(R.id.lesson_8_status_text);
        lessonStatusImageViews[7] =
                root.findViewById(R.id.lesson_8_status_image);

        // Register lesson click listeners
        for (int i = 0; i < LESSON_COUNT; i++)
        {
            // A per-iteration final copy is needed because the lambda may only capture effectively
            // final locals, and the loop variable i changes.
            final int index = i;

            // Each click reads the current lessons list at click time, so after a refetch the same
            // listener opens the newly fetched lesson at that index without rebinding.
            lessonContainerViews[i].setOnClickListener(
                    v -> tryOpenLesson(index));
        }
    }

    // Fetch lesson list and update views
    private void fetchLessonList()
    {
        // Show loading dialog
        showLoadingDialog();

        // Hide content container view
        contentContainerView.setVisibility(View.GONE);

        // Call lesson list API
        ApiManager.getLessonService().fetchLessonList()
                .enqueue(new Callback<List<Lesson>>()
                {
                    // Retrofit on Android delivers this callback on the main thread, so views can
                    // be touched directly; the isAdded check drops a response that arrives after
                    // the fragment has left its activity.
                    @Override
                    public void onResponse(
                            Call<List<Lesson>> call,
                            Response<List<Lesson>> response)
                    {
                        // Return if fragment is detached
                        if (!isAdded())
                            return;

                        // Handle error response
                        if (!response.isSuccessful())
                        {
                            // Delegate to onFailure handler
                            onFailure(call, new ApiException(
                                    ApiManager.getErrorMessage(
                                            response.errorBody())));

                            // A non-2xx response becomes an ApiException that carries the server's
                            // error message, so onFailure shows that text instead of the generic
                            // network message; the loading dialog stays up until onFailure
                            // dismisses it.
                            return;
                        }

                        // Save lesson list
                        lessons = response.body();

                        // Update survey related views
                        updateSurveyViews();

                        // Update lesson related views
                        updateLessonViews();

                        // Set content container visibility
                        contentContainerView.setVisibility(View.VISIBLE);

                        // Dismiss loading dialog
                        dismissLoadingDialog();

                        // Show survey promote dialog if needed
                        showSurveyPromoteDialogIfNeeded();
                    }

                    // Also reached directly from onResponse for HTTP errors. The loading dialog is
                    // dismissed before the cancel check so it never stays on screen, while a
                    // cancelled call ends silently with the content still hidden.
                    @Override
                    public void onFailure(Call<List<Lesson>> call, Throwable t)
                    {
                        // Return if fragment is detached
                        if (!isAdded())
                            return;

                        // Dismiss loading dialog
                        dismissLoadingDialog();

                        // Return if canceled
                        if (call.isCanceled())
                            return;

                        // Get error message
                        String errorMessage;

                        // Only ApiException carries a server message; any other Throwable, such as
                        // an IOException from a dropped connection, is logged with its stack trace
                        // and replaced with a fixed network-error text.
                        if (t instanceof ApiException)
                            errorMessage = t.getMessage();

                        else
                        {
                            Log.e(
                                    "LessonListFragment",
                                    "FetchLessonList API error",
                                    t);

                            errorMessage = "네트워크 오류가 발생했습니다.";
                        }

                        // Show error dialog
                        showErrorDialog(errorMessage, false);
                    }
                });
    }

    // Update survey related views
    private void updateSurveyViews()
    {
        // Survey statuses come from the User singleton, not from the lesson response, so the cards
        // reflect whatever User holds when the fetch finishes.
        final User user = User.getInstance();

        // Update 1st survey views

        // Always done
        surveyContainerViews[0].setBackgroundColor(DONE_BACKGROUND_COLOR);
        // The first card is painted with the done label, color and icon without checking any
        // survey status field.
        surveyStatusTextViews[0].setText("설문 완료");
        surveyStatusTextViews[0].setTextColor(DONE_TEXT_COLOR);

        surveyStatusImageViews[0].setImageResource(
                R.drawable.ic_survey_status_completed);

        // Update 3rd survey container with the 2nd survey status
        if (user.survey2Status.equalsIgnoreCase("DONE"))
        {
            // Status strings are compared case-insensitively, so "done" matches "DONE". The checks
            // run in order, so a DONE or DOING status wins even when isSurvey2Opened would report
            // otherwise.
            surveyContainerViews[2].setBackgroundColor(DONE_BACKGROUND_COLOR);
            surveyStatusTextViews[2].setText("설문 완료");
            surveyStatusTextViews[2].setTextColor(DONE_TEXT_COLOR);

            surveyStatusImageViews[2].setImageResource(
                    R.drawable.ic_survey_status_completed);
        }
        else if (user.survey2Status.equalsIgnoreCase("DOING"))
        {
            surveyContainerViews[2].setBackgroundColor(DOING_BACKGROUND_COLOR);
            surveyStatusTextViews[2].setText("설문을 완료해주세요");
            surveyStatusTextViews[2].setTextColor(DOING_TEXT_COLOR);

            surveyStatusImageViews[2].setImageResource(
                    R.drawable.ic_survey_status_ing);
        }
        else if (user.isSurvey2Opened())
        {
            surveyContainerViews[2].setBackgroundColor(TODO_BACKGROUND_COLOR);
            surveyStatusTextViews[2].setText("설문에 응답해주세요");
            surveyStatusTextViews[2].setTextColor(SURVEY_TODO_TEXT_COLOR);

            surveyStatusImageViews[2].setImageResource(
                    R.drawable.ic_survey_status_unlocked);
        }
        else
        {
            surveyContainerViews[2].setBackgroundColor(LOCKED_BACKGROUND_COLOR);

            // Calculate remaining days until the 2nd survey opens
            final int diffDays = Days.daysBetween(
                    new DateTime(), user.getSurvey2OpenedDate()).getDays();

            // Days.daysBetween counts whole days and drops the remainder, measured from the
            // device's current time; an open date 2 days and 20 hours away shows 2.
            surveyStatusTextViews[2].setText(
                    String.format(
                            Locale.KOREAN,
                            "%d일 뒤 열림",
                            diffDays));

            surveyStatusTextViews[2].setTextColor(SURVEY_LOCKED_TEXT_COLOR);

            surveyStatusImageViews[2].setImageResource(
                    R.drawable.ic_survey_status_locked);
        }
    }

    // Update lesson related views
    private void updateLessonViews()
    {
        User.getInstance();

        // Each pass repaints the title, background, label and icon of card i, so a lesson whose
        // status changed since the last fetch is fully overwritten.
        for (int i = 0; i < LESSON_COUNT; i++)
        {
            // Reads the entries by position, so lesson order in the response decides which card
            // shows which lesson.
            Lesson lesson = lessons.get(i);

            // If thumbnail URL exists,
            // load and show with it
            if (!TextUtils.isEmpty(lesson.thumbnailUrl))
            {
                // With an empty or null thumbnailUrl the image view is left as it was. fit() waits
                // until the view is measured and scales the image to the view's size, and
                // centerCrop fills the view without distortion.
                Picasso.get().load(lesson.thumbnailUrl)
                        .fit()
                        .centerCrop()
                        .into(lessonThumbnailImageViews[i]);
            }

            lessonTitleTextViews[i].setText(lesson.name);

            if (lesson.status.equalsIgnoreCase("COMPLETED"))
            {
                // TYPE DONE
                lessonContainerViews[i].setBackgroundColor(
                        DONE_BACKGROUND_COLOR);

                lessonStatusTextViews[i].setText("열람 완료");
                lessonStatusTextViews[i].setTextColor(DONE_TEXT_COLOR);

                lessonStatusImageViews[i].setImageResource(
                        R.drawable.ic_survey_status_completed);
            }
            else if (lesson.status.equalsIgnoreCase("PROGRESS"))
            {
                // TYPE DOING
                lessonContainerViews[i].setBackgroundColor(
                        DOING_BACKGROUND_COLOR);

                lessonStatusTextViews[i].setText("열람 중");
                lessonStatusTextViews[i].setTextColor(DOING_TEXT_COLOR);

                lessonStatusImageViews[i].setImageResource(
                        R.drawable.ic_survey_status_ing);
            }
            else
            {
                // TYPE TODO
                lessonContainerViews[i].setBackgroundColor(TODO_BACKGROUND_COLOR);

                lessonStatusTextViews[i].setText("미열람");
                lessonStatusTextViews[i].setTextColor(LESSON_TODO_TEXT_COLOR);

                lessonStatusImageViews[i].setImageResource(
                        R.drawable.ic_survey_status_unlocked);
            }
        }
    }

    // Show survey promote dialog if needed
    private void showSurveyPromoteDialogIfNeeded()
    {
        // Show survey promote dialog only once
        if (!shouldShowSurveyPromoteDialog)
            return;

        // Cleared before the activity check, so if the activity is gone at this moment the prompt
        // is skipped for good rather than retried on the next resume.
        shouldShowSurveyPromoteDialog = false;

        final BaseActivity activity = (BaseActivity) getActivity();

        // Return if activity not exists
        if (activity == null)
            return;

        final User user = User.getInstance();
        BellDialog dialog;

        if (user.survey2Status.equalsIgnoreCase("TODO") &&
                user.isSurvey2Opened())
        {
            // Uses the same lesson gate as tryOpenSurvey(2), so the dialog that offers the survey
            // and the later open attempt agree.
            if (areLessonsViewedAtLeastOnceForSurvey(2))
            {
                // Show promote 2nd survey dialog
                dialog = new BellDialog(
                        activity,
                        BellDialog.DialogType.INFO,
                        "2차 설문지 응답 시점입니다",
                        "2차 설문에 응답해주세요. 응답 완료 후\n" +
                                "1주 이내에 기프티콘이 발송됩니다.",
                        "응답하기",
                        "취소",
                        new BellDialog.DoubleButtonClickListener()
                        {
                            @Override
                            public void onYesClick(BellDialog dialog)
                            {
                                // Dismissed first so the dialog does not remain over the fragment
                                // when the user returns from the survey.
                                dialog.dismiss();

                                // Open 2nd survey
                                tryOpenSurvey(2);
                            }

                            @Override
                            public void onNoClick(BellDialog dialog)
                            {
                                dialog.dismiss();
                            }
                        });

                dialog.show();
            }
            else
            {
                // Show lesson view guide dialog
                dialog = new BellDialog(
                        activity,
                        BellDialog.DialogType.INFO,
                        "2차 설문지 응답 시점입니다",
                        "1~4강을 모두 열람하시면\n" +
                                "2차 설문지가 활성화됩니다.",
                        Dialog::dismiss);

                // Single-button variant; the Dialog::dismiss reference closes the dialog when its
                // only button is pressed.
                dialog.show();
            }
        }
    }

    // Try open survey by number
    private void tryOpenSurvey(int surveyNumber)
    {
        // discriminator starts true. Each case either leaves it true so the survey opens, or sets
        // it false together with a message; the default case returns early with a toast and opens
        // nothing.
        final User user = User.getInstance();
        // errorTitle gets its text only after a check has failed, just before the error dialog is
        // shown.
        String errorTitle = "";
        String errorMessage = "";
        boolean discriminator = true;

        // Check preconditions for each survey

        switch (surveyNumber)
        {
            // The first survey has no precondition and always opens.
            case 1:
                break;

            case 2:
                // A DONE status skips every other check. For example, survey2Status "done" with
                // isSurvey2Opened false still reaches openSurveyActivity(2).
                if (user.survey2Status.equalsIgnoreCase("DONE"))
                    break;

                if (!user.isSurvey2Opened())
                {
                    errorMessage = "2차 설문지가 아직 열리지 않았습니다.";
                    discriminator = false;

                    break;
                }

                if (!areLessonsViewedAtLeastOnceForSurvey(2))
                {
                    errorMessage = "1~4강을 모두 열람하셔야\n2차 설문지에 응답할 수 있습니다.";
                    discriminator = false;

                    break;
                }

                break;

            case 3:
                if (user.survey3Status.equalsIgnoreCase("DONE"))
                    break;

                // When survey 3 is not open, the message depends on survey 2: if survey 2 is not
                // DONE the user is told to finish it first, otherwise that survey 3 is not open
                // yet.
                if (!user.isSurvey3Opened())
                {
                    if (!user.survey2Status.equalsIgnoreCase("DONE"))
                        errorMessage = "2차 설문지를 먼저 완료하셔야\n3차 설문지에 응답할 수 있습니다";
                    else
                        errorMessage = "3차 설문지가 아직 열리지 않았습니다.";

                    discriminator = false;

                    break;
                }

                if (!areLessonsViewedAtLeastOnceForSurvey(3))
                {
                    errorMessage = "5~8강을 모두 열람하셔야\n3차 설문지에 응답할 수 있습니다.";
                    discriminator = false;

                    break;
                }

                break;

            // Any number other than 1 to 3, such as 0 or 4, shows a short toast and returns before
            // the error-dialog and open steps.
            default:
                BaseActivity activity = (BaseActivity) getActivity();

                if (activity != null)
                {
                    Toast.makeText(
                            activity,
                            "설문지가 존재하지 않습니다",
                            Toast.LENGTH_SHORT)
                            .show();
                }
                return;
        }

        // Only a failed check lands here; the dialog uses a fixed title and the message chosen by
        // that check.
        if (!discriminator)
        {
            errorTitle = "설문지를 시작할 수 없습니다";

            // Show error dialog
            showErrorDialog(
                    errorTitle,
                    errorMessage,
                    false);
        }
        else
        {
            // Open survey
            openSurveyActivity(surveyNumber);
        }
    }

    // Open survey activity by number
    private void openSurveyActivity(int surveyNumber)
    {
        BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null)
        {
            Intent intent = new Intent(activity, SurveyActivity.class);
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings a SurveyActivity that is already in this task
            // to the front instead of stacking a second one; that existing instance then receives
            // the new intent through onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The survey number, 1 to 3 as validated in tryOpenSurvey, travels under the
            // "survey_type" key.
            intent.putExtra("survey_type", surveyNumber);

            startActivity(intent);
        }
    }

    // try open lesson by index
    private void tryOpenLesson(int index)
    {
        Lesson lesson;

        try
        {
            // The catch covers only an index past the end of the list, which happens when the
            // server returned fewer lessons than there are cards; the tap is then logged and
            // ignored.
            lesson = lessons.get(index);
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e("LessonListFragment", "Lesson[" + index + "] not exists", e);

            return;
        }

        openLessonDetailActivity(lesson);
    }

    // Open lesson detail activity
    private void openLessonDetailActivity(Lesson lesson)
    {
        BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null)
        {
            Intent intent = new Intent(activity, LessonDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The Lesson object goes in as an intent extra, so Lesson must be Parcelable or
            // Serializable for this putExtra call to compile.
            intent.putExtra("lesson", lesson);

            startActivity(intent);
        }
    }

    // Always reports the lessons for the survey as viewed
    private boolean areLessonsViewedAtLeastOnceForSurvey(int surveyNumber)
    {
        // surveyNumber is ignored, so every caller passes the lesson gate for every survey.
        return true;
    }
}
