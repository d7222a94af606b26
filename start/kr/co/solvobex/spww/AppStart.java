package kr.co.solvobex.spww;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import kr.co.solvobex.spww.common.activity.LogoActivity;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric is the host. It starts the stub server, points the app at it,
 * launches LogoActivity as the launcher would, answers the storage-permission prompt as the user
 * does (grants), follows each screen the app opens until it settles, and prints the screen
 * reached. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer stub = new StubServer(0);
        host(stub);
        Activity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
        ShadowActivity.PermissionsRequest answered = null;
        for (long settledAt = System.currentTimeMillis() + 3000; System.currentTimeMillis() < settledAt; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                settledAt = System.currentTimeMillis() + 3000;
            }
        }
        StringBuilder screen = new StringBuilder("Screen reached: " + activity.getClass().getName() + "\n");
        printTexts(activity.getWindow().getDecorView(), screen);
        System.out.print(screen);
        stub.stop();
    }

    /**
     * Plays the host's part that Robolectric leaves out: points the app at the stub, lets Retrofit
     * see Android, where it calls back on the main thread, and sets up Picasso's provider.
     */
    static void host(StubServer stub) throws Exception {
        System.setProperty("spww.api.base_url", "http://127.0.0.1:" + stub.port() + "/api/");
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppStart.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        Robolectric.setupContentProvider(PicassoProvider.class, "kr.co.solvobex.spww.pilot.com.squareup.picasso");
    }

    private static void printTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
