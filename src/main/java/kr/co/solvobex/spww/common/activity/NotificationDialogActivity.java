/*
 * Shows an incoming notification as a title-less dialog activity, taking its title and message
 * from intent extras and falling back to built-in text when either is missing or empty. The no
 * button only closes it. The yes button stores the push type, cancels the matching system
 * notification, starts LogoActivity or MainActivity as the root of a fresh task, and closes. Back
 * presses are swallowed, so the user leaves through one of the two buttons.
 */
package kr.co.solvobex.spww.common.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.SPWWApp;
import kr.co.solvobex.spww.main.activity.MainActivity;
import kr.co.solvobex.spww.main.util.SharedPrefsUtil;

/**
 * 팝업의 형태로 알림을 보여주는 엑티비티를 정의한다.
 *
 */
public class NotificationDialogActivity extends Activity {

    public static final String TITLE_EXTRA_KEY = "title";
    public static final String MESSAGE_EXTRA_KEY = "message";
    public static final String PUSH_TYPE_EXTRA_KEY = "push_type";
    public static final String PUSH_ID_EXTRA_KEY = "push_id";
    public static final String NEED_START_LOGO_ACTIVITY_EXTRA_KEY = "need_start_logo_activity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_bell);

        String title = getIntent().getStringExtra(TITLE_EXTRA_KEY);
        if(TextUtils.isEmpty(title)) {
            title = "워킹 예비맘 임신관리";
        }
        String message = getIntent().getStringExtra(MESSAGE_EXTRA_KEY);
        if(TextUtils.isEmpty(message)) {
            message = "알림이 도착했습니다.\n앱을 열어주세요!";
        }
        final String pushType = getIntent().getStringExtra(PUSH_TYPE_EXTRA_KEY);
        // Defaults to 0 when the extra is absent, and the later cancel then targets notification
        // id 0.
        final int pushId = getIntent().getIntExtra(PUSH_ID_EXTRA_KEY, 0);

        ((TextView)findViewById(R.id.title_text)).setText(title);
        ((TextView)findViewById(R.id.message_text)).setText(message);

        // Show the yes/no button pair
        findViewById(R.id.double_button_container).setVisibility(View.VISIBLE);

        findViewById(R.id.no_button).setOnClickListener(view -> {
            finish();
        });

        findViewById(R.id.yes_button).setOnClickListener(view -> {
            handlePushOpen(pushType, pushId);
        });
    }

    private void handlePushOpen(String pushType, int pushId) {
        // An empty or missing push type writes nothing, so any value stored earlier is left in
        // place.
        if(!TextUtils.isEmpty(pushType)) {
            SharedPrefsUtil.saveToPrefs(SPWWApp.getInstance(), "push_type", pushType);
        }

        // Cancel the notification
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(pushId);

        Intent newIntent;
        // A missing extra defaults to true, so the logo screen is the fallback target.
        if(getIntent().getBooleanExtra(NEED_START_LOGO_ACTIVITY_EXTRA_KEY, true)) {
            newIntent = new Intent(this, LogoActivity.class);
        } else {
            newIntent = new Intent(this, MainActivity.class);
        }

        // NEW_TASK together with CLEAR_TASK wipes the existing task, so the started screen becomes
        // its root and back does not return to earlier screens.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(newIntent);
        finish();
    }

    /**
     * Not calling super keeps the default back handling from finishing the activity.
     */
    @Override
    public void onBackPressed() {
        // Prevent dialog dismiss
    }
}
