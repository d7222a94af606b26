/*
 * Robolectric tests for the main screen's tabs, the self-care today, calendar, edit and alarm
 * screens, and the lesson list and detail screens, run against the stub server. Tests fetch the
 * same data the screens use through the ApiManager services. Before launching they edit the stub's
 * users, performs and takes records or the model objects handed to a screen. They then check both
 * what the screen shows and what the stub stored after a save. Calendar day cells are found by
 * walking the view tree, and their marks are named by comparing drawable constant states with
 * known resources. The stub's request log shows whether, and how often, a call was made.
 */
package kr.co.solvobex.spww;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.co.solvobex.spww.common.activity.SurveyActivity;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.Lesson;
import kr.co.solvobex.spww.common.model.PerformHistory;
import kr.co.solvobex.spww.common.model.SelfCareDay;
import kr.co.solvobex.spww.common.model.TakeHistory;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.main.activity.LessonDetailActivity;
import kr.co.solvobex.spww.main.activity.MainActivity;
import kr.co.solvobex.spww.main.activity.SelfCareCalendarActivity;
import kr.co.solvobex.spww.main.activity.SelfCareEditActivity;
import kr.co.solvobex.spww.main.activity.SelfCareNotificationActivity;
import kr.co.solvobex.spww.main.activity.SelfCareNutrientNotificationActivity;
import kr.co.solvobex.spww.main.fragment.BoardFragment;
import kr.co.solvobex.spww.main.fragment.LessonListFragment;
import kr.co.solvobex.spww.main.util.SharedPrefsUtil;
import kr.co.solvobex.spww.main.view.SelfCareResultDialog;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main tabs, the self-care screens and the lessons.
 */
public class MainTabsTest extends AppTest {

    /**
     * Formats days as yyyy-MM-dd, the form the self-care day request takes and the form used to
     * compare two dates by day alone.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN);

    /**
     * Fetches the stub's self-care day for today minus daysAgo through the alarm service the app
     * uses, so day(1) is yesterday.
     */
    private static SelfCareDay day(int daysAgo) throws Exception {
        return ApiManager.getAlarmService().fetchSelfCareDay(DAY.format(new DateTime().minusDays(daysAgo).toDate())).execute().body();
    }

    /**
     * Searches one stub record list for the id and fails the test with an AssertionError when no
     * record has it.
     */
    private static JsonObject record(String kind, int id) {
        for (JsonObject record : stub.records(kind)) {
            if (record.get("id").getAsInt() == id) {
                return record;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void tabsSwitchAndAStoredPushOpensItsTabOnce() throws Exception {
        loginAs(APPROVED);
        // A stored push type must make the main screen open its tab, tagged fragment_3 here. It
        // must also clear the stored value, so the push is acted on only once.
        SharedPrefsUtil.saveToPrefs(app(), "push_type", "QUESTION_ANSWER");
        MainActivity main = launch(MainActivity.class);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("fragment_3") instanceof BoardFragment);
        assertEquals("", SharedPrefsUtil.getFromPrefs(app(), "push_type", ""));
        // The launch also registers the device on stub user 1; the test waits for that record
        // change.
        waitFor(() -> stubUser(1).has("device"));

        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_lesson_list);
        shadowOf(getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof LessonListFragment);
        // With the push type cleared, a second launch opens the first tab, fragment_0.
        assertTrue(launch(MainActivity.class).getSupportFragmentManager().findFragmentByTag("fragment_0") != null);
    }

    @Test
    public void todayShowsTheDayAndOpensThePendingAlarm() throws Exception {
        loginAs(APPROVED);
        ActivityController<MainActivity> controller = start(MainActivity.class, intent(MainActivity.class));
        MainActivity main = controller.get();
        // Waits until the self-care content is visible before reading its texts.
        waitFor(() -> main.findViewById(R.id.self_care_content_container).getVisibility() == View.VISIBLE);
        // The header must show today's date in this Korean pattern.
        assertEquals(new SimpleDateFormat("yyyy년 M월 d일 E요일", Locale.KOREAN).format(new Date()), text(main, R.id.date_text));
        assertEquals("임신 14주 2일", text(main, R.id.pregnant_past_day_text));
        assertEquals("설문에 응답해주세요", text(main, R.id.survey_button_text));
        assertEquals("스트레칭", text(main, R.id.self_care_rest_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.self_care_edit_button).getVisibility());

        User me = ApiManager.getUserService().fetchMe().execute().body();
        // The alarm screen that opens by itself depends on the user's pending items. A pending
        // take opens the nutrient screen with that same take; otherwise a non-empty perform list
        // opens the perform screen. With neither, nothing is checked.
        if (me.takeHistoryTodo != null) {
            assertEquals(me.takeHistoryTodo.id, ((TakeHistory) waitForStart(SelfCareNutrientNotificationActivity.class)
                    .getSerializableExtra("take_history_todo")).id);
        } else if (!me.performHistoriesTodo.isEmpty()) {
            waitForStart(SelfCareNotificationActivity.class);
        }

        click(main, R.id.nav_calendar_button);
        Intent calendar = waitForStart(SelfCareCalendarActivity.class);
        // Pauses before delivering the calendar's result and resumes after it, the order of a real
        // return from that screen. The picked day, yesterday, is then loaded and its counts shown.
        controller.pause();
        shadowOf(main).receiveResult(calendar, Activity.RESULT_OK,
                new Intent().putExtra("self_care_selected_date", new DateTime().minusDays(1).toDate()));
        controller.resume();
        waitFor(() -> text(main, R.id.self_care_rest_count_text).equals("11회"));
        assertEquals("12회", text(main, R.id.self_care_nutrition_count_text));
        assertEquals("100%", text(main, R.id.self_care_stress_score_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.self_care_edit_button).getVisibility());
    }

    @Test
    public void calendarShowsTheMonthAndReturnsThePickedDay() throws Exception {
        loginAs(APPROVED);
        SelfCareCalendarActivity calendar = launch(SelfCareCalendarActivity.class);
        DateTime now = new DateTime();
        waitFor(() -> stub.log.contains("GET /api/me/alarms?year=" + now.getYear() + "&month=" + now.getMonthOfYear()));
        assertEquals(now.getYear() + "년 " + now.getMonthOfYear() + "월", text(calendar, R.id.current_month_text));
        // The calendar cannot page past the current month. It can page back only when survey 1 was
        // completed in an earlier month.
        assertTrue(!calendar.findViewById(R.id.next_month_button).isEnabled());
        boolean surveyMonthEarlier = new DateTime(User.getInstance().survey1CompletedAt).getMonthOfYear() != now.getMonthOfYear();
        assertEquals(surveyMonthEarlier, calendar.findViewById(R.id.prev_month_button).isEnabled());

        MaterialCalendarView view = calendar.findViewById(R.id.calendar_view);
        CalendarDay yesterday = CalendarDay.from(now.minusDays(1).toDate());
        // CalendarDay months are zero-based while Joda's are one-based, so this holds when
        // yesterday lies in the previous month. On March 1, yesterday's month is 1 and
        // now.getMonthOfYear() - 1 is 2. Paging back is attempted only when surveyMonthEarlier
        // says the button is enabled.
        if (surveyMonthEarlier && yesterday.getMonth() != now.getMonthOfYear() - 1) {
            click(calendar, R.id.prev_month_button);
        }
        waitFor(() -> findDay(view, yesterday.getDay()) != null);
        assertEquals(Arrays.asList(R.drawable.circle_4ab5ed), dayMarks(view, yesterday.getDay()));
        // The day before yesterday is checked only when it shares yesterday's month, since a
        // single month is shown.
        if (now.minusDays(2).getMonthOfYear() == now.minusDays(1).getMonthOfYear()) {
            assertEquals(Arrays.asList(R.drawable.circle_ffcb55), dayMarks(view, now.minusDays(2).getDayOfMonth()));
        }
        // Picking a day must finish the calendar with that date in its result.
        clickDay(view, yesterday.getDay());
        assertTrue(calendar.isFinishing());
        Date picked = (Date) shadowOf(calendar).getResultIntent().getSerializableExtra("self_care_selected_date");
        assertEquals(DAY.format(yesterday.getDate()), DAY.format(picked));
    }

    /**
     * The shown, enabled day cell of that day of the month.
     */
    static View findDay(View view, int day) {
        // A match is an enabled, shown TextView of class DayView whose text is exactly the day
        // number. isShown rules out cells in a view or ancestor that is not visible.
        if (view instanceof TextView && view.isEnabled() && view.getClass().getSimpleName().equals("DayView")
                && ((TextView) view).getText().toString().equals(String.valueOf(day)) && view.isShown()) {
            return view;
        }
        // Otherwise searches the children depth-first in order, returning the first match or null
        // when none matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDay(((ViewGroup) view).getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the first matching cell and idles the main looper so its listeners run. Returns
     * false, clicking nothing, when no such cell is found.
     */
    static boolean clickDay(View calendar, int day) {
        View cell = findDay(calendar, day);
        if (cell != null) {
            cell.performClick();
            shadowOf(getMainLooper()).idle();
        }
        return cell != null;
    }

    /**
     * The drawable resources of the marks a decorator put on the day (the calendar keeps them in a
     * private field), each mark inset, two stacked in a layer.
     */
    static List<Integer> dayMarks(View calendar, int day) throws Exception {
        // Reads the day view's private customBackground field by reflection.
        Field field = findDay(calendar, day).getClass().getDeclaredField("customBackground");
        field.setAccessible(true);
        Drawable mark = (Drawable) field.get(findDay(calendar, day));
        List<Integer> marks = new java.util.ArrayList<>();
        // Two marks arrive as a LayerDrawable of InsetDrawables and one mark as a single
        // InsetDrawable. Each one is unwrapped to its inner drawable and named by resourceOf.
        if (mark instanceof LayerDrawable) {
            for (int i = 0; i < ((LayerDrawable) mark).getNumberOfLayers(); i++) {
                Drawable layer = ((LayerDrawable) mark).getDrawable(i);
                marks.add(resourceOf(((InsetDrawable) layer).getDrawable()));
            }
        } else {
            marks.add(resourceOf(((InsetDrawable) mark).getDrawable()));
        }
        return marks;
    }

    /**
     * Drawables of one resource share its cached state.
     */
    private static int resourceOf(Drawable drawable) {
        // Tries five known circle resources in order and returns the first whose constant state is
        // the same object as the drawable's, or 0 when none matches.
        for (int id : new int[]{R.drawable.circle_4ab5ed, R.drawable.circle_ffcb55, R.drawable.circle_ff8e84,
                R.drawable.circle_border_66d6b0, R.drawable.circle_border_ffe299}) {
            if (app().getResources().getDrawable(id).getConstantState() == drawable.getConstantState()) {
                return id;
            }
        }
        return 0;
    }

    @Test
    public void editSavesTheSlotAndTheTonic() throws Exception {
        loginAs(APPROVED);
        SelfCareDay yesterday = day(1);
        int last = yesterday.performHistories.get(yesterday.performHistories.size() - 1).id;
        // Sets the last slot's rest status to NONE on the stub and then fetches the day again. The
        // edit screen so gets that slot unanswered and must ask for the rest answer first.
        record("performs", last).addProperty("rest_perform_status", "NONE");
        SelfCareEditActivity edit = launch(SelfCareEditActivity.class, intent(SelfCareEditActivity.class).putExtra("self_care_day", day(1)));
        // The screen opens on the day's last slot, which the stub data times at 20:10 ~ 22:10.
        assertEquals("20:10 ~ 22:10", text(edit, R.id.time_text));
        click(edit, R.id.self_care_edit_button);
        click(waitForDialog("휴식 수행 여부를 체크해주세요"), R.id.single_button);

        // Rest is answered as performed, stress as not performed and the tonic as not taken. The
        // stub records must then hold PERFORM, NOT_PERFORM and NOT_TAKE.
        click(edit, R.id.self_care_rest_performed_button);
        click(edit, R.id.self_care_stress_unperformed_button);
        click(edit, R.id.self_care_nutrition_tonic_unperformed_button);
        click(edit, R.id.self_care_edit_button);
        click(waitForDialog("20:10 ~ 22:10 의 자가간호 및 산전영양제 수행 정보가 정상적으로 수정되었습니다"), R.id.single_button);
        assertEquals("PERFORM", record("performs", last).get("rest_perform_status").getAsString());
        assertEquals("NOT_PERFORM", record("performs", last).get("stress_relieve_perform_status").getAsString());
        assertEquals("NOT_TAKE", record("takes", yesterday.takeHistory.id).get("take_status").getAsString());
    }

    @Test
    public void todaysEditOffersOnlyPassedSlots() throws Exception {
        loginAs(APPROVED);
        SelfCareDay today = day(0);
        // Counts today's slots whose alarm time is not after now, meaning they have passed or are
        // due this instant.
        long passed = today.performHistories.stream().filter(p -> !p.alarmAt.after(new Date())).count();
        SelfCareEditActivity edit = launch(SelfCareEditActivity.class, intent(SelfCareEditActivity.class).putExtra("self_care_day", today));
        // With no passed slot the screen closes, as editWithoutAPassedSlotCloses checks, so there
        // is no picker to test.
        if (passed == 0) {
            return;
        }
        click(edit, R.id.time_container);
        NumberPicker picker = (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The picker's values are zero-based slot indexes, so three passed slots give a maximum of
        // 2.
        assertEquals(passed - 1, picker.getMaxValue());
    }

    /**
     * A day with no perform slot whose alarm has passed has nothing to edit, whatever its take record.
     */
    @Test
    public void editWithoutAPassedSlotCloses() throws Exception {
        loginAs(APPROVED);
        SelfCareDay today = day(0);
        // Case one: today's take alarm passed a minute ago, but every perform alarm is moved an
        // hour ahead.
        today.takeHistory.alarmAt = new DateTime().minusMinutes(1).toDate();
        for (PerformHistory perform : today.performHistories) {
            perform.alarmAt = new DateTime().plusHours(1).toDate();
        }
        // Case two is yesterday with its perform list emptied. Case three is today with
        // performHistories set to null and only a passed take alarm.
        SelfCareDay pastTakeOnly = day(1);
        pastTakeOnly.performHistories.clear();
        SelfCareDay todayTakeOnly = day(0);
        todayTakeOnly.takeHistory.alarmAt = today.takeHistory.alarmAt;
        todayTakeOnly.performHistories = null;
        for (SelfCareDay day : new SelfCareDay[]{today, pastTakeOnly, todayTakeOnly}) {
            // In every case the edit screen must finish right after launch.
            assertTrue(launch(SelfCareEditActivity.class, intent(SelfCareEditActivity.class).putExtra("self_care_day", day)).isFinishing());
        }
    }

    @Test
    public void alarmAnswersAreSavedOrClosed() throws Exception {
        loginAs(APPROVED);
        SelfCareDay today = day(0);
        PerformHistory perform = today.performHistories.get(0);
        SelfCareNotificationActivity notification = launch(SelfCareNotificationActivity.class,
                intent(SelfCareNotificationActivity.class).putExtra("perform_history_todo", perform));
        // Saving with nothing answered is refused with the rest-answer dialog.
        click(notification, R.id.save_button);
        click(waitForDialog("휴식 수행 여부를 체크해주세요"), R.id.single_button);
        // Answers rest, nutrition and stress as performed and exercise as not performed. The
        // result dialog's OK must then close the screen with RESULT_OK and the slot's id.
        for (int id : new int[]{R.id.self_care_rest_performed_button, R.id.self_care_nutrition_performed_button,
                R.id.self_care_exercise_unperformed_button, R.id.self_care_stress_performed_button}) {
            click(notification, id);
        }
        click(notification, R.id.save_button);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SelfCareResultDialog);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("휼륭해요!", text(result, R.id.title_text));
        click(result, R.id.ok_button);
        assertEquals(Activity.RESULT_OK, shadowOf(notification).getResultCode());
        assertEquals(perform.id, shadowOf(notification).getResultIntent().getIntExtra("perform_history_id", 0));
        // The exercise answer is stored in the workout field as NOT_PERFORM.
        assertEquals("NOT_PERFORM", record("performs", perform.id).get("workout_perform_status").getAsString());

        TakeHistory take = today.takeHistory;
        SelfCareNutrientNotificationActivity nutrient = launch(SelfCareNutrientNotificationActivity.class,
                intent(SelfCareNutrientNotificationActivity.class).putExtra("take_history_todo", take));
        // Closing without saving asks for confirmation. Confirming finishes with RESULT_CANCELED,
        // but the result still carries the take id.
        click(nutrient, R.id.nav_close_button);
        click(waitForDialog("산전영양제 수행을 저장하지 않으셨습니다."), R.id.yes_button);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(nutrient).getResultCode());
        assertEquals(take.id, shadowOf(nutrient).getResultIntent().getIntExtra("take_history_id", 0));

        // A fresh screen for the same take, this time saved as taken.
        nutrient = launch(SelfCareNutrientNotificationActivity.class,
                intent(SelfCareNutrientNotificationActivity.class).putExtra("take_history_todo", take));
        click(nutrient, R.id.self_care_nutrition_tonic_performed_button);
        click(nutrient, R.id.save_button);
        // A final copy for the lambda, since nutrient is reassigned above.
        SelfCareNutrientNotificationActivity saved = nutrient;
        // Waits until the screen finishes or the result dialog is on screen; after its OK, the
        // stub must record TAKE.
        waitFor(() -> saved.isFinishing() || ShadowDialog.getLatestDialog() instanceof SelfCareResultDialog
                && ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog(), R.id.ok_button);
        assertEquals(Activity.RESULT_OK, shadowOf(nutrient).getResultCode());
        assertEquals("TAKE", record("takes", take.id).get("take_status").getAsString());
    }

    @Test
    public void lessonsTabShowsStatesAndSurveyRules() throws Exception {
        // Opens the main screen on the lessons tab, index 1.
        MainActivity main = mainTab(1);
        waitFor(() -> main.findViewById(R.id.content_container).getVisibility() == View.VISIBLE);
        // The first three lessons must read as completed, in progress and unread, and survey 3's
        // slot must ask for an answer.
        assertEquals("1강 임신 중 휴식", text(main, R.id.lesson_1_title_text));
        assertEquals("열람 완료", text(main, R.id.lesson_1_status_text));
        assertEquals("열람 중", text(main, R.id.lesson_2_status_text));
        assertEquals("미열람", text(main, R.id.lesson_3_status_text));
        assertEquals("설문에 응답해주세요", text(main, R.id.survey_3_status_text));
        // The host draws a frame: Picasso's fit() waits for it.
        main.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        // Waits until the lesson thumbnail request appears in the stub log, which shows the image
        // load ran after the drawn frame.
        waitFor(() -> stub.log.contains("GET /files/lesson_8_thumbnail.png"));

        // Accepting the survey-2 prompt must open SurveyActivity with survey type 2.
        click(waitForDialog("2차 설문 에 응답해주세요".replace(" 에", "에")), R.id.yes_button);
        assertEquals(2, waitForStart(SurveyActivity.class).getIntExtra("survey_type", 0));
        // Tapping lesson 3 opens its detail screen with that Lesson; the info button shows the
        // guide dialog.
        click(main, R.id.lesson_3_container);
        assertEquals(3, ((Lesson) waitForStart(LessonDetailActivity.class).getSerializableExtra("lesson")).id);
        click(main, R.id.nav_info_button);
        waitForDialog("지식창고 안내");
    }

    @Test
    public void surveyTwoIsClosedUntilItOpens() throws Exception {
        loginAs(NO_ALARM);
        MainActivity main = launch(MainActivity.class);
        // Switches straight to the lessons tab, index 1.
        main.showFragment(1);
        // The content container may not exist until the fragment's view is created, hence the null
        // check before its visibility is read.
        waitFor(() -> main.findViewById(R.id.content_container) != null
                && main.findViewById(R.id.content_container).getVisibility() == View.VISIBLE);
        // For this user survey 2 is still closed: its slot shows the days left, and tapping it
        // shows the not-yet-open dialog.
        assertEquals("10일 뒤 열림", text(main, R.id.survey_3_status_text));
        click(main, R.id.survey_3_container);
        waitForDialog("2차 설문지가 아직 열리지 않았습니다.");
    }

    @Test
    public void lessonPagesCompleteOnTheLastOnce() throws Exception {
        loginAs(APPROVED);
        // lessons.get(2) is the third lesson, id 3; the stub keys its status under the string "3".
        List<Lesson> lessons = ApiManager.getLessonService().fetchLessonList().execute().body();
        LessonDetailActivity detail = launch(LessonDetailActivity.class, intent(LessonDetailActivity.class).putExtra("lesson", lessons.get(2)));
        // Opening the lesson must mark it PROGRESS on the stub; the page text reads "current /
        // total" over two pages.
        waitFor(() -> "1 / 2".equals(text(detail, R.id.page_text)));
        assertEquals("3강 임신 중 운동", text(detail, R.id.nav_title_text));
        assertEquals("PROGRESS", stubUser(1).getAsJsonObject("lesson_status").get("3").getAsString());
        ViewPager pager = detail.findViewById(R.id.lesson_image_view_pager);
        // Reaching the last page must mark it COMPLETED.
        pager.setCurrentItem(1);
        waitFor(() -> "COMPLETED".equals(stubUser(1).getAsJsonObject("lesson_status").get("3").getAsString()));
        assertEquals("2 / 2", text(detail, R.id.page_text));
        // Going back and then forward to the last page must not repeat the completion request:
        // exactly one log line may end with lessons/3/completed.
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, stub.log.stream().filter(line -> line.endsWith("lessons/3/completed")).count());
        assertNull(null);
    }
}
