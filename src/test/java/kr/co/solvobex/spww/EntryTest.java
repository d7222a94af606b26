/*
 * Robolectric tests that drive the launch, routing and sign-up screens against a stub server,
 * steering the app by editing the stub's records and checking what it sent through the stub's log
 * and records. Tests launch or start an activity and act on it with clicks, typed text and
 * simulated activity results. They then wait for the next started activity or for a dialog with a
 * given text. The stub's settings and users records are shared with the app during a test: tests
 * change them before a launch or a resume and read them back after a save. The User singleton
 * shows what a login or launch stored.
 */
package kr.co.solvobex.spww;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import kr.co.solvobex.spww.common.activity.LogoActivity;
import kr.co.solvobex.spww.common.activity.ResearchIntroductionActivity;
import kr.co.solvobex.spww.common.activity.SelfCareNotificationSettingActivity;
import kr.co.solvobex.spww.common.activity.SignatureActivity;
import kr.co.solvobex.spww.common.activity.SurveyActivity;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.entry.activity.EnterActivity;
import kr.co.solvobex.spww.entry.activity.PhoneActivity;
import kr.co.solvobex.spww.entry.activity.PhoneAuthActivity;
import kr.co.solvobex.spww.entry.activity.ResearchAgreementActivity;
import kr.co.solvobex.spww.entry.activity.SignUpActivity;
import kr.co.solvobex.spww.entry.activity.SignUpApprovedActivity;
import kr.co.solvobex.spww.entry.activity.SignUpDeclinedActivity;
import kr.co.solvobex.spww.entry.activity.SignUpPendingActivity;
import kr.co.solvobex.spww.entry.activity.TermsActivity;
import kr.co.solvobex.spww.main.activity.MainActivity;
import kr.co.solvobex.spww.main.util.AppMode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launch, routing and sign-up.
 */
public class EntryTest extends AppTest {

    /**
     * Scans the stub's log for lines of the form "SMS <phone> <code>" and returns the last token
     * of the last such line, so after a resend it gives the newest code. Returns null when no SMS
     * was logged for that phone. The trailing space in the prefix keeps one number from matching a
     * longer number that starts with it.
     */
    private static String smsCode(String phone) {
        String code = null;
        for (String line : stub.log) {
            if (line.startsWith("SMS " + phone + " ")) {
                code = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    @Test
    public void launchSetsSurveyDaysAndRoutesByStatus() throws Exception {
        // The settings record holds the survey-2 open-day count; setting it to 10 lets the test
        // check that a launch copies it into User.survey2OpenDays.
        stub.records("settings").get(0).addProperty("survey_step2_open_days", 10);
        // Storage is granted first, so the launch is not held at the permission request handled in
        // storagePermissionIsAskedAgainThenSentToSettings.
        grantStorage();
        launch(LogoActivity.class);
        waitForStart(EnterActivity.class);
        assertEquals(10, User.getInstance().survey2OpenDays);

        // Each row pairs a login state constant with the screen the launch must route to. Every
        // row logs in again and relaunches LogoActivity, so all five states go through the same
        // launch path.
        Object[][] routes = {{APPROVED, MainActivity.class}, {WAITING, SignUpPendingActivity.class},
                {DISAPPROVED, SignUpDeclinedActivity.class}, {SURVEY_TODO, SignUpApprovedActivity.class},
                {NO_ALARM, SelfCareNotificationSettingActivity.class}};
        for (Object[] route : routes) {
            login((String) route[0]);
            launch(LogoActivity.class);
            Intent started = waitForStart((Class<?>) route[1]);
            // Only the notification-setting route is checked for its come_from extra, which must
            // name the entry mode.
            if (route[1] == SelfCareNotificationSettingActivity.class) {
                assertEquals(AppMode.ENTRY, started.getSerializableExtra("come_from"));
            }
        }
    }

    @Test
    public void oldVersionShowsUpdateDialog() {
        // With the settings' minimum version raised to 1.2, the launch must stop at the update
        // dialog instead of routing.
        stub.records("settings").get(0).addProperty("min_app_version", "1.2");
        launch(LogoActivity.class);
        waitForDialog("앱을 업데이트 해주세요");
    }

    @Test
    public void storagePermissionIsAskedAgainThenSentToSettings() {
        LogoActivity logo = launch(LogoActivity.class);
        // The permission request is made asynchronously, so the test waits until Robolectric has
        // recorded one before answering it.
        waitFor(() -> shadowOf(logo).getLastRequestedPermission() != null);
        // Grant results line up by index with the requested permission names; both entries are
        // denials here.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        String[] asked = shadowOf(logo).getLastRequestedPermission().requestedPermissions;

        // First denial with a rationale allowed: the screen explains and offers to ask again
        // through a dialog.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        logo.onRequestPermissionsResult(1, asked, denied);
        click(waitForDialog("권한을 허용해주셔야 합니다."), R.id.single_button);

        // Second denial with the rationale turned off: the dialog now sends the user to the app's
        // details page in system settings, as the started intent's action shows.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
        logo.onRequestPermissionsResult(1, asked, denied);
        click(waitForDialog("'권한'에 들어가셔서"), R.id.single_button);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        // Granting both and replaying the callback must let the launch go on to EnterActivity.
        grantStorage();
        logo.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitForStart(EnterActivity.class);
    }

    @Test
    public void networkErrorOffersRetry() throws Exception {
        // Keeps the port so a new stub can be bound to the same address, then stops the server so
        // the launch's first request fails with a network error.
        int port = stub.port();
        stub.stop();
        grantStorage();
        try {
            launch(LogoActivity.class);
            waitForDialog("네트워크 오류가 발생했습니다.");
        } finally {
            // Restarted in finally so the stub is back even if the dialog wait fails. The retry
            // button pressed below then reaches a live server, and routing goes on to
            // EnterActivity.
            stub = new StubServer(port);
        }
        click((Dialog) ShadowDialog.getLatestDialog(), R.id.single_button);
        waitForStart(EnterActivity.class);
    }

    @Test
    public void backOnLaunchLeavesForGood() throws Exception {
        grantStorage();
        login(APPROVED);
        // The activity is only created, not started or resumed, before going back and being
        // destroyed.
        ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).create();
        logo.get().onBackPressed();
        logo.destroy();
        // Runs the main looper for about one second in 20 ms steps, so any delayed routing posted
        // during create gets its chance to fire; the assertion then proves that no activity was
        // started.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(null, nextStarted());
    }

    @Test
    public void enterOpensPhoneAndResearchIntroduction() {
        EnterActivity enter = launch(EnterActivity.class);
        click(enter, R.id.start_button);
        waitForStart(PhoneActivity.class);
        click(enter, R.id.research_introduction_button);
        waitForStart(ResearchIntroductionActivity.class);

        ResearchIntroductionActivity introduction = launch(ResearchIntroductionActivity.class);
        WebView web = introduction.findViewById(R.id.web_view);
        assertEquals("https://pilot.app.example/research/introduce", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void phoneNumberIsConfirmedBeforeTheCode() {
        PhoneActivity phone = launch(PhoneActivity.class);
        click(phone, R.id.next_button);
        click(waitForDialog("전화번호를 입력해주세요."), R.id.single_button);

        ((EditText) phone.findViewById(R.id.phone_text)).setText("01012345678");
        click(phone, R.id.next_button);
        click(waitForDialog("01012345678 번호로"), R.id.yes_button);
        assertEquals("01012345678", waitForStart(PhoneAuthActivity.class).getStringExtra("phone"));
    }

    /**
     * Opens the code screen for a phone and waits until the stub has logged the SMS sent for it,
     * so smsCode has a value to read.
     */
    private static PhoneAuthActivity openPhoneAuth(String phone) {
        PhoneAuthActivity auth = launch(PhoneAuthActivity.class, intent(PhoneAuthActivity.class).putExtra("phone", phone));
        waitFor(() -> smsCode(phone) != null);
        return auth;
    }

    /**
     * Types a code and presses the check button; the caller handles whatever dialog follows.
     */
    private static void enterCode(PhoneAuthActivity auth, String code) {
        ((EditText) auth.findViewById(R.id.auth_code_text)).setText(code);
        click(auth, R.id.check_button);
    }

    @Test
    public void phoneCodeLogsARegisteredPhoneIn() {
        PhoneAuthActivity auth = openPhoneAuth("01011112222");
        // "12a" is neither four characters long nor all digits, so the screen must reject its
        // format.
        enterCode(auth, "12a");
        click(waitForDialog("네 자리 숫자로된 인증번호를 입력해주세요."), R.id.single_button);
        String code = smsCode("01011112222");
        // Picks a code sure to differ from the one sent: "0001" if the sent code is "0000",
        // otherwise "0000".
        enterCode(auth, code.equals("0000") ? "0001" : "0000");
        click(waitForDialog("인증번호가 일치하지 않습니다."), R.id.single_button);

        click(auth, R.id.resend_button);
        waitForDialog("인증번호 재전송");
        // After the resend, smsCode returns the newer code because it reads the last matching log
        // line.
        enterCode(auth, smsCode("01011112222"));
        click(waitForDialog("전화번호 인증이 완료되었습니다."), R.id.single_button);
        waitForStart(MainActivity.class);
        // Phone 01011112222 belongs to stub user 1, so the login must store that user's token, and
        // that token must differ from the APPROVED constant.
        assertEquals(stubUser(1).get("token").getAsString(), User.getInstance().accessToken);
        assertNotEquals(APPROVED, User.getInstance().accessToken);
    }

    @Test
    public void phoneCodeSendsANewPhoneToTheAgreement() {
        // An unregistered phone passes verification without authorizing the user. Its number is
        // handed on to the research agreement.
        PhoneAuthActivity auth = openPhoneAuth("01012345678");
        enterCode(auth, smsCode("01012345678"));
        click(waitForDialog("전화번호 인증이 완료되었습니다."), R.id.single_button);
        assertEquals("01012345678", waitForStart(ResearchAgreementActivity.class).getStringExtra("phone"));
        assertFalse(User.getInstance().isAuthorized());
    }

    /**
     * Writes a file holding only the four PNG signature bytes into the cache directory; the test
     * checks only that the File object is forwarded.
     */
    private static File signatureFile() throws Exception {
        File file = new File(app().getCacheDir(), "signature_test.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        return file;
    }

    @Test
    public void agreementLeadsThroughSignatureToSignUp() throws Exception {
        ResearchAgreementActivity agreement = launch(ResearchAgreementActivity.class, intent(ResearchAgreementActivity.class).putExtra("phone", "01012345678"));
        assertEquals("https://app.example/research/agreements", shadowOf((WebView) agreement.findViewById(R.id.web_view)).getLastLoadedUrl());
        click(agreement, R.id.agree_button_container);
        Intent signature = waitForStart(SignatureActivity.class);
        assertEquals(SignatureActivity.SignatureType.RESEARCH_AGREEMENT, signature.getSerializableExtra("signature_type"));

        File file = signatureFile();
        // Feeds the signature screen's result back as if the user had signed, which must start
        // sign-up carrying the phone and the same File.
        shadowOf(agreement).receiveResult(signature, Activity.RESULT_OK, new Intent().putExtra("signature_file", file));
        Intent signUp = waitForStart(SignUpActivity.class);
        assertEquals("01012345678", signUp.getStringExtra("phone"));
        assertEquals(file, signUp.getSerializableExtra("signature_file"));
    }

    /**
     * Sends six touch events to the pad, 10 ms apart: DOWN at (20, 20), MOVE at the four middle
     * points and UP at (120, 70). This gives a known stroke box for assertStrokes.
     */
    private static void draw(View pad) {
        float[][] points = {{20, 20}, {40, 30}, {60, 50}, {80, 40}, {100, 60}, {120, 70}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, points[i][0], points[i][1], 0));
        }
    }

    /**
     * Opens the signature screen in research-agreement mode, the mode whose confirm dialog sign()
     * answers.
     */
    private static SignatureActivity signaturePad() {
        return launch(SignatureActivity.class, intent(SignatureActivity.class)
                .putExtra("signature_type", SignatureActivity.SignatureType.RESEARCH_AGREEMENT));
    }

    /**
     * Draws the strokes, saves and confirms: the PNG file that the screen returns.
     */
    private static File sign(SignatureActivity signature) {
        draw(signature.findViewById(R.id.signature_view));
        click(signature, R.id.save_button);
        click(waitForDialog("연구 참여에 동의하십니까?"), R.id.yes_button);
        // A confirmed save must finish with RESULT_OK and put the PNG File in the result under
        // "signature_file".
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
        return (File) shadowOf(signature).getResultIntent().getSerializableExtra("signature_file");
    }

    /**
     * The PNG's drawn pixels span just the strokes of draw(), from (20, 20) to (120, 70).
     */
    private static void assertStrokes(byte[] png) {
        // Finds the bounding box of every pixel whose alpha is above zero.
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The box starts inverted, with left at the width and right at -1, so the first drawn
        // pixel sets all four edges. If nothing is drawn, right stays -1 and the second assertion
        // fails.
        int left = bitmap.getWidth(), top = bitmap.getHeight(), right = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // Each edge allows a few pixels for stroke width and smoothing: left and top must fall in
        // 15..21 around 20, right in 119..125 around 120, and bottom in 69..75 around 70.
        assertTrue("drawn from " + left + "," + top, left >= 15 && left <= 21 && top >= 15 && top <= 21);
        assertTrue("drawn to " + right + "," + bottom, right >= 119 && right <= 125 && bottom >= 69 && bottom <= 75);
    }

    @Test
    public void signatureIsDrawnClearedAndSavedAsPng() throws Exception {
        SignatureActivity signature = signaturePad();
        assertTrue(text(signature, R.id.description_text).startsWith("연구 참여에 동의합니다."));
        // Saving an empty pad must be refused with the enter-a-signature dialog.
        click(signature, R.id.save_button);
        click(waitForDialog("서명을 입력해주세요."), R.id.single_button);

        View hint = signature.findViewById(R.id.signature_hint_text);
        // Drawing hides the hint and clearing must show it again; a cleared pad is once more
        // refused on save.
        draw(signature.findViewById(R.id.signature_view));
        assertEquals(View.GONE, hint.getVisibility());
        click(signature, R.id.clear_button);
        assertEquals(View.VISIBLE, hint.getVisibility());
        click(signature, R.id.save_button);
        click(waitForDialog("서명을 입력해주세요."), R.id.single_button);

        // The saved file must sit in the cache directory, end in .png and decode to the drawn
        // strokes.
        File file = sign(signature);
        assertEquals(app().getCacheDir(), file.getParentFile());
        assertTrue(file.getName().endsWith(".png"));
        assertStrokes(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void signUpRegistersAWaitingUser() throws Exception {
        // Requests and verifies a code for the phone through the API directly, doing what the
        // phone screens would before sign-up.
        ApiManager.getAuthService().requestAuthCode("01012345678").execute();
        ApiManager.getAuthService().verifyAuthCode("01012345678", smsCode("01012345678")).execute();
        SignUpActivity signUp = launch(SignUpActivity.class, intent(SignUpActivity.class)
                .putExtra("phone", "01012345678").putExtra("signature_file", sign(signaturePad())));

        // Required fields are checked in order: nickname, then the last menses date, then the
        // terms agreement. Each submit with a field missing shows that field's dialog.
        click(signUp, R.id.sign_up_button);
        click(waitForDialog("닉네임을 입력해주세요."), R.id.single_button);
        ((EditText) signUp.findViewById(R.id.nickname_text)).setText("새맘");
        click(signUp, R.id.sign_up_button);
        click(waitForDialog("마지막 생리 시작일을 입력해주세요."), R.id.single_button);

        click(signUp, R.id.last_menses_date_text_container);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 9 is October. The field shows "2026-10-7" and
        // the stub later stores "2026-10-07 00:00:00".
        picker.updateDate(2026, 9, 7);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the date listener has set the text before it is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("2026-10-7", text(signUp, R.id.last_menses_date_text));

        click(signUp, R.id.sign_up_button);
        click(waitForDialog("동의에 체크해주세요."), R.id.single_button);
        // Opening the terms screen does not tick the agreement; the check container still has to
        // be clicked.
        click(signUp, R.id.terms_agreement_view_text);
        waitForStart(TermsActivity.class);
        click(signUp, R.id.terms_agreement_check_container);
        click(signUp, R.id.sign_up_button);

        waitForStart(SignUpPendingActivity.class);
        // The newly registered user is the last record in the stub's users list.
        JsonObject user = stub.records("users").get(stub.records("users").size() - 1);
        assertEquals("WAITING", user.get("status").getAsString());
        assertEquals("2026-10-07 00:00:00", user.get("last_menstruation_at").getAsString());
        // The signature the stub received must decode to the strokes that sign() drew.
        assertStrokes(stub.signatureOf(user.get("id").getAsInt()));
        assertEquals(user.get("token").getAsString(), User.getInstance().accessToken);
    }

    @Test
    public void pendingRegistersTheDeviceAndMovesOnOnceApproved() throws Exception {
        // The WAITING login is stub user 2; its record gains a device entry holding the OneSignal
        // player id once the pending screen registers it.
        loginAs(WAITING);
        ActivityController<SignUpPendingActivity> pending = start(SignUpPendingActivity.class, intent(SignUpPendingActivity.class));
        waitFor(() -> stubUser(2).has("device"));
        assertEquals(com.onesignal.OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId(),
                stubUser(2).getAsJsonObject("device").get("one_signal_player_id").getAsString());

        // After the record is flipped to APPROVED, cycling pause and resume must make the screen
        // see the new status and move on.
        stubUser(2).addProperty("status", "APPROVED");
        pending.pause().resume();
        waitForStart(SignUpApprovedActivity.class);
    }

    @Test
    public void declinedShowsTheReasonAndMovesOnOnceApproved() throws Exception {
        loginAs(DISAPPROVED);
        ActivityController<SignUpDeclinedActivity> declined = start(SignUpDeclinedActivity.class, intent(SignUpDeclinedActivity.class));
        assertEquals("연구 참여 조건(임신 주수)에 해당하지 않습니다.", text(declined.get(), R.id.message_text));

        // The message follows the user's disapproval reason: once the record's reason changes, a
        // pause and resume must show the new text.
        stubUser(3).addProperty("disapproved_reason", "서명이 올바르지 않습니다.");
        declined.pause().resume();
        waitFor(() -> text(declined.get(), R.id.message_text).equals("서명이 올바르지 않습니다."));
        stubUser(3).addProperty("status", "APPROVED");
        declined.pause().resume();
        waitForStart(SignUpApprovedActivity.class);
    }

    @Test
    public void approvedOpensSurveyOneWithItsStatus() throws Exception {
        loginAs(SURVEY_TODO);
        ActivityController<SignUpApprovedActivity> approved = start(SignUpApprovedActivity.class, intent(SignUpApprovedActivity.class));
        // The button label follows survey1Status. It offers to start at first, and after the User
        // singleton's status is set to DOING, a resume must relabel it to continue.
        assertEquals("설문 시작하기", text(approved.get(), R.id.survey_button));
        click(approved.get(), R.id.survey_button);
        // The button must open survey type 1; 0 is only the fallback when the extra is absent.
        assertEquals(1, waitForStart(SurveyActivity.class).getIntExtra("survey_type", 0));

        User.getInstance().survey1Status = "DOING";
        approved.pause().resume();
        assertEquals("설문 이어서하기", text(approved.get(), R.id.survey_button));
    }
}
