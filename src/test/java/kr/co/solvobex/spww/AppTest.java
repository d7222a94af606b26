/*
 * Base class for the app's Robolectric tests, with shared setup and helpers. Before each test,
 * startStub creates the StubServer on first use or resets its data, hands it to AppStart.host, and
 * clears the static User and Picasso instances by reflection. After each test, the EventBus
 * default instance is cleared. Helpers log in with a seed token, launch activities and poll the
 * main looper with waitFor, which waitForStart and waitForDialog build on to check started intents
 * and shown dialogs.
 */
package kr.co.solvobex.spww;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.common.model.User;
import kr.co.solvobex.spww.main.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the stub server, started once per sandbox on a free port
 * and reseeded before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Access tokens of users seeded in the stub; login stores one as the app's access token.
     */
    protected static final String APPROVED = "seed-token-approved";
    protected static final String WAITING = "seed-token-waiting";
    protected static final String DISAPPROVED = "seed-token-disapproved";
    protected static final String SURVEY_TODO = "seed-token-new";
    protected static final String NO_ALARM = "seed-token-no-alarm";

    /**
     * Static so the server lives from one test to the next; port 0 asks the system for a free
     * port.
     */
    protected static StubServer stub;

    @Before
    public void startStub() throws Exception {
        if (stub == null) {
            stub = new StubServer(0);
        } else {
            stub.reset();
        }
        AppStart.host(stub);
        // Clears the User kept in the static field, so no test starts with the login a previous
        // test left behind.
        setStatic(User.class, "instance", null);
        // Robolectric ends each test's background threads, Picasso's dispatcher among them.
        setStatic(Picasso.class, "singleton", null);
    }

    @After
    public void dropSubscribers() throws Exception {
        // Dropping the default EventBus lets the next test start without the subscribers this
        // test's activities registered.
        setStatic(EventBus.class, "defaultInstance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField throws if the library has no field by that name, which fails the test
        // during setup.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in as a seeded user: the token is the seed's, the rest comes from me as the app fetches it.
     */
    protected static void login(String token) {
        // Only the token is stored; nothing is fetched here.
        User.getInstance().saveAccessToken(token);
    }

    /**
     * Logs in as a seeded user and fetches me, as LogoActivity does before routing.
     */
    protected static void loginAs(String token) throws Exception {
        login(token);
        // Runs the request on the test thread with execute, which blocks until the stub answers,
        // then copies the body into User.
        User.getInstance().setFromUser(ApiManager.getUserService().fetchMe().execute().body());
    }

    protected static JsonObject stubUser(int id) {
        // Returns the stored record itself; tests edit it to change what the stub serves.
        for (JsonObject user : stub.records("users")) {
            if (user.get("id").getAsInt() == id) {
                return user;
            }
        }
        throw new AssertionError("no user " + id);
    }

    protected static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected static Intent intent(Class<?> type) {
        return new Intent(app(), type);
    }

    protected static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return start(type, intent).get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, intent(type));
    }

    /**
     * MainActivity of the approved seed user, on the tab of that index.
     */
    protected static MainActivity mainTab(int index) throws Exception {
        loginAs(APPROVED);
        MainActivity main = launch(MainActivity.class);
        main.showFragment(index);
        // Idling runs the fragment work that showFragment posted.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is in wall-clock time, while idleFor moves only the looper's clock. The
        // sleep gives background network threads real time to answer.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The next started activity, passing over the permission prompt.
     */
    protected static Intent nextStarted() {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /**
     * Waits for the next activity start and checks where it goes.
     */
    protected static Intent waitForStart(Class<?> expected) {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it removed from the queue.
        waitFor(() -> (started[0] = nextStarted()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /**
     * Waits for a shown dialog whose title or message holds the text.
     */
    protected static Dialog waitForDialog(String text) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs also keeps dismissed dialogs, hence the isShowing check.
                if (dialog.isShowing() && (text(dialog, R.id.title_text).contains(text) || text(dialog, R.id.message_text).contains(text))) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Returns an empty string when the view is missing or is not a TextView. As a result,
        // waitForDialog with empty text would match any showing dialog.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    protected static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Fails with an assertion rather than a NullPointerException when the dialog lacks the
        // view.
        assertNotNull(view);
        view.performClick();
        // Idles so the looper work the click posted runs before the test goes on.
        shadowOf(getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
