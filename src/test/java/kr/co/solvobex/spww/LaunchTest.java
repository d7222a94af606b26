package kr.co.solvobex.spww;

import android.Manifest;

import org.junit.Test;

import kr.co.solvobex.spww.common.activity.LogoActivity;
import kr.co.solvobex.spww.entry.activity.EnterActivity;

import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {

    @Test
    public void freshInstallGoesToEnter() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(LogoActivity.class);
        waitForStart(EnterActivity.class);
    }
}
