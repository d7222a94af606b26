/*
 * Checks app-wide behaviour against the stub. It covers the settings rows and the licenses page,
 * and push handling through OneSignal's static handlers and NotificationDialogActivity. It also
 * covers the usage record sent on going to the background, and logout of every open screen when
 * the token no longer matches. Finally it covers exit on a second back press, plus the JavaScript
 * dialogs and loading dialog of the app's WebView clients. Tests build pushes with push, open them
 * with open, and fake the task list with topTask.
 */
package kr.co.solvobex.spww;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Scanner;

import kr.co.solvobex.spww.common.SPWWApp;
import kr.co.solvobex.spww.common.activity.LogoActivity;
import kr.co.solvobex.spww.common.activity.NotificationDialogActivity;
import kr.co.solvobex.spww.common.activity.ResearchIntroductionActivity;
import kr.co.solvobex.spww.common.activity.SelfCareNotificationSettingActivity;
import kr.co.solvobex.spww.common.activity.TutorialActivity;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.common.util.SPWWWebChromeClient;
import kr.co.solvobex.spww.common.util.SPWWWebViewClient;
import kr.co.solvobex.spww.common.view.LoadingDialog;
import kr.co.solvobex.spww.entry.activity.EnterActivity;
import kr.co.solvobex.spww.entry.activity.SignUpPendingActivity;
import kr.co.solvobex.spww.entry.activity.TermsActivity;
import kr.co.solvobex.spww.main.activity.LicenseActivity;
import kr.co.solvobex.spww.main.activity.MainActivity;
import kr.co.solvobex.spww.main.util.AppMode;
import kr.co.solvobex.spww.main.util.SharedPrefsUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, push, usage log, logout, back to exit and web dialogs.
 */
public class AppWideTest extends AppTest {

    @Test
    public void settingRowsOpenTheirScreens() throws Exception {
        // Tab 4 holds the settings rows; its version and device texts are checked before the rows
        // are clicked.
        MainActivity main = mainTab(4);
        assertEquals("1.1 (201909231)", text(main, R.id.app_version_text));
        assertEquals(SPWWApp.getDeviceInformationString(), text(main, R.id.device_info_text));
        click(main, R.id.self_care_notification_setting_container);
        // Each click is paired with its own waitForStart, which removes that start from the queue,
        // so the next check sees only the next click's intent.
        assertEquals(AppMode.MAIN, waitForStart(SelfCareNotificationSettingActivity.class).getSerializableExtra("come_from"));
        click(main, R.id.research_introduction_container);
        waitForStart(ResearchIntroductionActivity.class);
        click(main, R.id.tutorial_container);
        assertEquals(AppMode.MAIN, waitForStart(TutorialActivity.class).getSerializableExtra("come_from"));
        click(main, R.id.terms_container);
        waitForStart(TermsActivity.class);
        click(main, R.id.license_container);
        waitForStart(LicenseActivity.class);

        // Started intents are only recorded, not run, so LicenseActivity is launched separately to
        // see what it loads.
        LicenseActivity licenses = launch(LicenseActivity.class);
        assertEquals("file:///android_asset/licenses.html", shadowOf((WebView) licenses.findViewById(R.id.web_view)).getLastLoadedUrl());
        try (InputStream in = app().getAssets().open("licenses.html")) {
            // The \A delimiter makes Scanner return the whole asset as a single token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Retrofit"));
        }
    }

    private static void topTask(String packageName) {
        // Fakes the system's running-task list with one task whose top activity is in the given
        // package.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Top");
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private static OSNotification push(String type) throws Exception {
        OSNotification notification = new OSNotification();
        // Id 7 lets later checks match the push_id extra and the posted notification.
        notification.androidNotificationId = 7;
        notification.payload = new OSNotificationPayload();
        notification.payload.title = "2차 설문";
        notification.payload.body = "설문에 응답해주세요";
        notification.payload.additionalData = new JSONObject().put("type", type);
        return notification;
    }

    private static void open(OSNotification notification) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        // Calls the handler held in OneSignal's static field directly, with nothing delivered
        // through the SDK.
        OneSignal.notificationOpenedHandler.notificationOpened(result);
    }

    @Test
    public void pushesReachTheAppsHandlers() throws Exception {
        // No screen of the app is started, and the system lists no task: the app is in the background.
        OneSignal.notificationReceivedHandler.notificationReceived(push("SURVEY_2"));
        Intent dialog = waitForStart(NotificationDialogActivity.class);
        assertEquals("2차 설문", dialog.getStringExtra("title"));
        assertEquals("설문에 응답해주세요", dialog.getStringExtra("message"));
        assertEquals("SURVEY_2", dialog.getStringExtra("push_type"));
        assertEquals(7, dialog.getIntExtra("push_id", 0));
        assertTrue(dialog.getBooleanExtra("need_start_logo_activity", true));
        // Current systems list only the app's own tasks, so the top task says nothing of the front.
        topTask(app().getPackageName());
        open(push("SELF_CARE"));
        // Opening a SELF_CARE push while only the app's own task is listed goes through
        // LogoActivity.
        waitForStart(LogoActivity.class);

        // A resumed EnterActivity puts the app in front, so the next received push sends
        // need_start_logo_activity as false.
        start(EnterActivity.class, intent(EnterActivity.class));
        OneSignal.notificationReceivedHandler.notificationReceived(push("SURVEY_2"));
        assertFalse(waitForStart(NotificationDialogActivity.class).getBooleanExtra("need_start_logo_activity", true));
        open(push("QUESTION_ANSWER"));
        waitForStart(MainActivity.class);
        // Opening QUESTION_ANSWER goes straight to MainActivity and leaves the type in preferences
        // under push_type.
        assertEquals("QUESTION_ANSWER", SharedPrefsUtil.getFromPrefs(app(), "push_type", ""));
        open(push("SIGN_UP_APPROVED"));
        // SIGN_UP_APPROVED goes through LogoActivity even while a screen is in front.
        waitForStart(LogoActivity.class);
    }

    @Test
    public void pushDialogOpensTheAppOrCloses() {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification with the push's id so the test can see the yes button cancel it.
        notifications.notify(7, new Notification());
        NotificationDialogActivity dialog = launch(NotificationDialogActivity.class,
                intent(NotificationDialogActivity.class).putExtra("push_type", "SURVEY_3").putExtra("push_id", 7));
        // With no title or message extras, the dialog shows its default texts.
        assertEquals("워킹 예비맘 임신관리", text(dialog, R.id.title_text));
        assertEquals("알림이 도착했습니다.\n앱을 열어주세요!", text(dialog, R.id.message_text));
        click(dialog, R.id.yes_button);
        // Yes stores the push type, cancels notification 7, starts LogoActivity and finishes the
        // dialog.
        assertEquals("SURVEY_3", SharedPrefsUtil.getFromPrefs(app(), "push_type", ""));
        assertNull(shadowOf(notifications).getNotification(7));
        waitForStart(LogoActivity.class);
        assertTrue(dialog.isFinishing());

        // With need_start_logo_activity false, yes starts MainActivity instead, and a given title
        // replaces the default one.
        NotificationDialogActivity inFront = launch(NotificationDialogActivity.class,
                intent(NotificationDialogActivity.class).putExtra("title", "답변 도착").putExtra("need_start_logo_activity", false));
        assertEquals("답변 도착", text(inFront, R.id.title_text));
        click(inFront, R.id.yes_button);
        waitForStart(MainActivity.class);

        NotificationDialogActivity no = launch(NotificationDialogActivity.class);
        // No only finishes the dialog.
        click(no, R.id.no_button);
        assertTrue(no.isFinishing());
    }

    @Test
    public void goingToBackgroundLogsTheUsage() throws Exception {
        loginAs(APPROVED);
        ActivityController<EnterActivity> screen = start(EnterActivity.class, intent(EnterActivity.class));
        // pause and stop put the only screen in the background, which should send exactly one
        // usage record.
        screen.pause().stop();
        waitFor(() -> stub.records("usages").size() == 1);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
                stub.records("usages").get(0).get("use_at").getAsString());
        // The record is expected to hold today's date, a duration of 0 and user 1, the APPROVED
        // seed user.
        assertEquals(0, stub.records("usages").get(0).get("duration").getAsLong());
        assertEquals(1, stub.records("usages").get(0).get("user_id").getAsInt());
    }

    @Test
    public void unauthorizedLogsOutEveryOpenScreen() throws Exception {
        loginAs(WAITING);
        ActivityController<SignUpPendingActivity> pending = start(SignUpPendingActivity.class, intent(SignUpPendingActivity.class));
        EnterActivity other = launch(EnterActivity.class);
        // WAITING is seed user 2. Giving that user a different stored token makes the app's token
        // stale, and the test expects the pause and resume to trigger a new check.
        stubUser(2).addProperty("token", "another-device");
        pending.pause().resume();
        // Two dialogs are awaited, one for each open screen.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && text(d, R.id.message_text).startsWith("기기가 변경되어 로그아웃 되셨습니다.")).count() == 2);
        assertFalse(User.getInstance().isAuthorized());
        // The token must also be gone from the default preferences under access_token.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains("access_token"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // Each dialog's single button closes its screen, so both activities end up
                // finishing.
                click(dialog, R.id.single_button);
            }
        }
        assertTrue(pending.get().isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void backTwiceSoonExits() {
        EnterActivity enter = launch(EnterActivity.class);
        // The first press shows the exit toast and finishes nothing.
        enter.onBackPressed();
        assertEquals("'이전' 버튼을 한번 더 누르시면 앱이 종료됩니다.", ShadowToast.getTextOfLatestToast());
        // Three seconds of looper time pass, more than the two-second window, so the next press
        // counts as a first press again. The press after it falls within the window and finishes
        // the activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        enter.onBackPressed();
        assertFalse(enter.isFinishing());
        enter.onBackPressed();
        assertTrue(enter.isFinishing());
    }

    private static JsResult jsResult(boolean[] answer) {
        // The receiver stores the outcome: a confirm gives true and a cancel gives false.
        return new JsResult(result -> answer[0] = result.getResult());
    }

    @Test
    public void pageDialogsAndLoadingAreShown() {
        TermsActivity terms = launch(TermsActivity.class);
        WebView web = terms.findViewById(R.id.web_view);
        SPWWWebChromeClient chrome = new SPWWWebChromeClient();
        boolean[] answer = {false};
        // onJsAlert returns true and shows the app's own dialog, whose single button confirms the
        // result.
        assertTrue(chrome.onJsAlert(web, "https://pilot.app.example/legal", "저장되었습니다", jsResult(answer)));
        click(waitForDialog("저장되었습니다"), R.id.single_button);
        assertTrue(answer[0]);

        JsResult refused = jsResult(answer);
        assertTrue(chrome.onJsConfirm(web, "https://pilot.app.example/legal", "제출할까요?", refused));
        click(waitForDialog("제출할까요?"), R.id.no_button);
        // The no button cancels the result.
        assertTrue(shadowOf(refused).wasCancelled());
        // Reset so the next assertion proves that the yes click set it.
        answer[0] = false;
        assertTrue(chrome.onJsConfirm(web, "https://pilot.app.example/legal", "다시 제출할까요?", jsResult(answer)));
        click(waitForDialog("다시 제출할까요?"), R.id.yes_button);
        assertTrue(answer[0]);

        SPWWWebViewClient client = new SPWWWebViewClient();
        // onPageStarted shows a LoadingDialog and onPageFinished dismisses it; the favicon passed
        // in is null.
        client.onPageStarted(web, "https://pilot.app.example/legal", null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        client.onPageFinished(web, "https://pilot.app.example/legal");
        assertFalse(loading.isShowing());
    }
}
