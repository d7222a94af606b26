/*
 * Drives the survey, tutorial and self-care setting screens under Robolectric against the stub
 * server, using AppTest's helpers to launch activities, click views and wait for dialogs and
 * started activities. Survey pages talk back through the JavaScript interface registered on the
 * WebView, which the tests reach with bridge and call. Each test covers one link of the first-run
 * chain of survey one, then the tutorial, then the settings, then main, or the same screens opened
 * later from main.
 */
package kr.co.solvobex.spww;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.solvobex.spww.common.activity.LogoActivity;
import kr.co.solvobex.spww.common.activity.SelfCareNotificationSettingActivity;
import kr.co.solvobex.spww.common.activity.SignatureActivity;
import kr.co.solvobex.spww.common.activity.SurveyActivity;
import kr.co.solvobex.spww.common.activity.TutorialActivity;
import kr.co.solvobex.spww.common.model.NotificationSetting;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.main.activity.MainActivity;
import kr.co.solvobex.spww.main.util.AppMode;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Surveys, the tutorial and the self-care settings.
 */
public class SurveyTutorialTest extends AppTest {

    /**
     * Returns the object the survey activity registered on its WebView under the name
     * "spwwAndroidApp".
     */
    private static Object bridge(SurveyActivity survey) {
        return shadowOf((WebView) survey.findViewById(R.id.web_view)).getJavascriptInterface("spwwAndroidApp");
    }

    /**
     * Calls the page bridge on a thread of its own, as WebView does.
     */
    private static void call(Object bridge, String method) throws Exception {
        // The method is looked up with no parameter types, so only no-argument bridge methods can
        // be called this way.
        java.lang.reflect.Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        // A one-element array lets the lambda hand back what it caught, since captured locals must
        // be effectively final.
        Throwable[] thrown = new Throwable[1];
        // Running off the main thread means any UI work the bridge does must be posted to the main
        // looper, as under a real WebView.
        Thread page = new Thread(() -> {
            try {
                m.invoke(bridge);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        page.start();
        // join waits for the call to end; anything thrown is rethrown as an AssertionError on the
        // test thread so the test fails.
        page.join();
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
        // Idling the main looper runs whatever the bridge posted, so the dialogs and activity
        // starts it causes can be awaited next.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void surveyOneCompletesIntoTheTutorial() throws Exception {
        loginAs(SURVEY_TODO);
        SurveyActivity survey = launch(SurveyActivity.class, intent(SurveyActivity.class).putExtra("survey_type", 1));
        WebView web = survey.findViewById(R.id.web_view);
        // The page loads with the logged-in user's token as a bearer header.
        assertEquals("https://survey.example/surveys/1", shadowOf(web).getLastLoadedUrl());
        assertEquals("Bearer " + SURVEY_TODO, shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals("1차 설문지", text(survey, R.id.nav_title_text));

        // Closing asks for confirmation, and answering no keeps the survey open.
        click(survey, R.id.nav_close_button);
        click(waitForDialog("정말로 닫으시겠습니까?"), R.id.no_button);
        // The manifest asks for sensor landscape; the rotate button switches the request to sensor
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                survey.getPackageManager().getActivityInfo(survey.getComponentName(), 0).screenOrientation);
        click(survey, R.id.nav_rotate_button);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, survey.getRequestedOrientation());

        // Completing survey one starts the tutorial in ENTRY mode and marks survey one DONE both
        // in stub record 4 and in the User singleton.
        call(bridge(survey), "completeSurvey1");
        Intent tutorial = waitForStart(TutorialActivity.class);
        assertEquals(AppMode.ENTRY, tutorial.getSerializableExtra("come_from"));
        assertEquals("DONE", stubUser(4).get("survey_1_status").getAsString());
        assertEquals("DONE", User.getInstance().survey1Status);
    }

    @Test
    public void laterSurveysAreSignedAndThanked() throws Exception {
        loginAs(APPROVED);
        SurveyActivity survey = launch(SurveyActivity.class, intent(SurveyActivity.class).putExtra("survey_type", 2));
        // A later survey asks for a signature: the dialog's button opens SignatureActivity typed
        // SURVEY_2.
        call(bridge(survey), "requestSignature");
        click(waitForDialog("서명이 필요합니다"), R.id.single_button);
        Intent signature = waitForStart(SignatureActivity.class);
        assertEquals(SignatureActivity.SignatureType.SURVEY_2, signature.getSerializableExtra("signature_type"));

        // A one-byte file in the cache dir gives the signature result an existing file to point
        // at.
        File file = new File(app().getCacheDir(), "signature_1.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        // Returning the file completes survey two; dismissing the gift notice finishes the
        // activity, and stub record 1 shows DONE.
        shadowOf(survey).receiveResult(signature, Activity.RESULT_OK, new Intent().putExtra("signature_file", file));
        click(waitForDialog("기프티콘은 1주 이내에 지급됩니다"), R.id.single_button);
        assertTrue(survey.isFinishing());
        assertEquals("DONE", stubUser(1).get("survey_2_status").getAsString());

        // Once survey two is done, closing finishes the activity without asking.
        SurveyActivity again = launch(SurveyActivity.class, intent(SurveyActivity.class).putExtra("survey_type", 2));
        click(again, R.id.nav_close_button);
        assertTrue(again.isFinishing());
    }

    @Test
    public void surveyWithoutTypeCloses() {
        // Without a survey_type extra the activity toasts and finishes.
        SurveyActivity survey = launch(SurveyActivity.class);
        assertEquals("유효하지 않은 설문지입니다", ShadowToast.getTextOfLatestToast());
        assertTrue(survey.isFinishing());
    }

    @Test
    public void tutorialFromEntryLeadsToTheSettings() {
        // Six pages give six indicator dots; button_back moves forward, so five presses reach the
        // last page, where it reads "시작하기".
        TutorialActivity tutorial = launch(TutorialActivity.class, intent(TutorialActivity.class).putExtra("come_from", AppMode.ENTRY));
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        assertEquals(6, ((ViewGroup) tutorial.findViewById(R.id.circleAnimIndicator)).getChildCount());
        for (int i = 0; i < 5; i++) {
            click(tutorial, R.id.button_back);
        }
        assertEquals(5, pager.getCurrentItem());
        assertEquals("시작하기", text(tutorial, R.id.button_back));
        // button_front moves back one page, and button_back then reads "다음" again.
        click(tutorial, R.id.button_front);
        assertEquals(4, pager.getCurrentItem());
        assertEquals("다음", text(tutorial, R.id.button_back));
        // Two presses return to the last page and then start the settings screen in ENTRY mode.
        click(tutorial, R.id.button_back);
        click(tutorial, R.id.button_back);
        assertEquals(AppMode.ENTRY, waitForStart(SelfCareNotificationSettingActivity.class).getSerializableExtra("come_from"));
        // The entry flow sends no tutorial view to the stub.
        assertTrue(stub.log.stream().noneMatch(line -> line.contains("tutorial/more")));
    }

    @Test
    public void tutorialFromMainIsLoggedAndCloses() throws Exception {
        loginAs(APPROVED);
        TutorialActivity tutorial = launch(TutorialActivity.class, intent(TutorialActivity.class).putExtra("come_from", AppMode.MAIN));
        // Opened from main, the tutorial records a view on stub record 1; the test waits for that
        // before paging to the end.
        waitFor(() -> stubUser(1).has("tutorial_views"));
        ((ViewPager) tutorial.findViewById(R.id.viewPager)).setCurrentItem(5);
        shadowOf(getMainLooper()).idle();
        // On the last page from main, button_back reads "닫기" and finishes the tutorial.
        assertEquals("닫기", text(tutorial, R.id.button_back));
        click(tutorial, R.id.button_back);
        assertTrue(tutorial.isFinishing());
    }

    /**
     * Opens the setting screen with the given come_from mode.
     */
    private static SelfCareNotificationSettingActivity settingScreen(AppMode comeFrom) {
        return launch(SelfCareNotificationSettingActivity.class, intent(SelfCareNotificationSettingActivity.class).putExtra("come_from", comeFrom));
    }

    @Test
    public void firstSettingIsSavedAndLeadsToMain() throws Exception {
        // Storage is granted before LogoActivity, which then starts the setting screen for the
        // NO_ALARM user.
        grantStorage();
        login(NO_ALARM);
        launch(LogoActivity.class);
        SelfCareNotificationSettingActivity setting = launch(SelfCareNotificationSettingActivity.class,
                waitForStart(SelfCareNotificationSettingActivity.class));
        // Defaults shown before any change: a 2-hour interval, tonic at 08:00 and sleep from
        // 23:00.
        assertEquals("스트레칭", text(setting, R.id.self_care_rest_text));
        assertEquals("2시간", text(setting, R.id.self_care_time_text));
        assertEquals("오전 08:00", text(setting, R.id.self_care_nutrition_tonic_time_text));
        assertEquals("오후 11:00", text(setting, R.id.self_care_sleep_start_time_text));

        ((EditText) setting.findViewById(R.id.self_care_exercise_text)).setText("");
        click(setting, R.id.save_button);
        click(waitForDialog("운동 항목명을 입력해주세요."), R.id.single_button);
        ((EditText) setting.findViewById(R.id.self_care_exercise_text)).setText("요가");

        click(setting, R.id.self_care_time_container);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker numberPicker = (NumberPicker) shadowOf(picker).getView();
        // Picker value 1 shows as a 3-hour interval.
        numberPicker.setValue(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("3시간", text(setting, R.id.self_care_time_text));

        // Awake 07:00 to 02:00 every 3 hours: the alarms at 22:00 and 01:00 still lie ahead late at night.
        click(setting, R.id.self_care_sleep_start_time_container);
        setting.getFragmentManager().executePendingTransactions();
        // The picker fragment is found by its tag once the pending transaction has run, and its
        // listener is called directly with 02:00:00.
        TimePickerDialog sleepStart = (TimePickerDialog) setting.getFragmentManager().findFragmentByTag("SleepStartTimePicker");
        sleepStart.getOnTimeSetListener().onTimeSet(sleepStart, 2, 0, 0);
        assertEquals("오전 02:00", text(setting, R.id.self_care_sleep_start_time_text));

        click(setting, R.id.save_button);
        click(waitForDialog("설정을 저장하시겠습니까?"), R.id.yes_button);
        click(waitForDialog("설정이 저장되었습니다"), R.id.single_button);
        // The newest alarms record holds the saved values for user 5.
        JsonObject saved = stub.records("alarms").get(stub.records("alarms").size() - 1);
        assertEquals(5, saved.get("user_id").getAsInt());
        assertEquals("요가", saved.get("workout_name").getAsString());
        assertEquals(3, saved.get("alarm_term").getAsInt());
        assertEquals("08:00", saved.get("supplement_take_term").getAsString());
        assertEquals("02:00", saved.get("sleep_start_time").getAsString());

        MainActivity main = launch(MainActivity.class, waitForStart(MainActivity.class));
        // The loading dialog stays until the day and then me have come.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Main then shows the new exercise name with a count of 0 and the edit button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.self_care_content_container).getVisibility());
        assertEquals("요가", text(main, R.id.self_care_exercise_text));
        assertEquals("0회", text(main, R.id.self_care_exercise_count_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.self_care_edit_button).getVisibility());
    }

    @Test
    public void changedSettingIsShownAndClosesFromMain() throws Exception {
        loginAs(APPROVED);
        SelfCareNotificationSettingActivity setting = settingScreen(AppMode.MAIN);
        // APPROVED already has a setting, so saving it is a change that takes effect at the next
        // wake time.
        assertEquals("음악듣기", text(setting, R.id.self_care_stress_text));
        assertEquals("오전 00:20", text(setting, R.id.self_care_nutrition_tonic_time_text));
        click(setting, R.id.save_button);
        click(waitForDialog("설정을 변경하시겠습니까?"), R.id.yes_button);
        click(waitForDialog("다음 기상시간부터 적용됩니다."), R.id.single_button);
        assertTrue(setting.isFinishing());
        // The change is stored as the next setting and keeps its id after logging in again.
        NotificationSetting next = User.getInstance().nextNotificationSetting;
        assertEquals("스트레칭", next.restName);
        loginAs(APPROVED);
        assertEquals(next.id, User.getInstance().nextNotificationSetting.id);
    }

    /**
     * The tonic time must lie outside the sleep window, which may cross midnight.
     */
    @Test
    public void tonicInsideSleepIsRefused() throws Exception {
        // Each case is tonic time, sleep start, sleep end and outcome. With sleep 23:00 to 07:00,
        // 06:30 and 23:30 are refused while 07:00 and 22:00 are saved; with sleep 01:00 to 07:00,
        // 01:30 is refused while 00:30 and 01:00 itself are saved, so times equal to either end
        // are allowed.
        String[][] cases = {
                {"06:30", "23:00", "07:00", "refused"}, {"07:00", "23:00", "07:00", "saved"}, {"23:30", "23:00", "07:00", "refused"}, {"22:00", "23:00", "07:00", "saved"},
                {"01:30", "01:00", "07:00", "refused"}, {"00:30", "01:00", "07:00", "saved"}, {"01:00", "01:00", "07:00", "saved"}};
        for (String[] c : cases) {
            // Logging in again each round resets the user before the case's setting replaces the
            // current one the screen reads.
            loginAs(NO_ALARM);
            NotificationSetting setting = new NotificationSetting();
            setting.restName = "휴식";
            setting.nutritionName = "영양";
            setting.exerciseName = "운동";
            setting.stressName = "스트레스";
            setting.selfCareNotificationIntervalHour = 3;
            setting.nutritionTonicTime = c[0];
            setting.sleepStartTime = c[1];
            setting.sleepEndTime = c[2];
            User.getInstance().currentNotificationSetting = setting;
            click(settingScreen(AppMode.MAIN), R.id.save_button);
            // Only the first dialog is awaited: a refusal names the sleep time, and an accepted
            // time goes on to the change confirmation.
            waitForDialog(c[3].equals("refused") ? "수면시간이 아니어야 합니다." : "설정을 변경하시겠습니까?");
        }
    }
}
