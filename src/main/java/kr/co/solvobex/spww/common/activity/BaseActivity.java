/*
 * Base for the app's activities. It adds a fade transition when entering and finishing, EventBus
 * registration for the life of the activity, navigation helpers, a single tracked loading dialog,
 * error dialogs and optional two-press exit. Registering in onCreate and unregistering in
 * onDestroy bracket the UserDidLogout subscription, so every live subclass instance shows the
 * logout dialog and finishes after confirmation. Subclasses opt into two-press exit by calling
 * initConsecutiveBackPressDetector, and may override shouldUseBackKey and
 * onFinishByConsecutiveBackPressDetector.
 */
package kr.co.solvobex.spww.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.util.ConsecutiveBackPressDetector;
import kr.co.solvobex.spww.common.util.Events;
import kr.co.solvobex.spww.common.view.BellDialog;
import kr.co.solvobex.spww.common.view.BellDialog.DialogType;
import kr.co.solvobex.spww.common.view.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * At most one loading dialog is tracked; showLoadingDialog replaces it and
     * dismissLoadingDialog nulls it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Null unless initConsecutiveBackPressDetector was called; once set, back presses go through
     * it instead of the default handling.
     */
    private ConsecutiveBackPressDetector backPressDetector;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Works for every subclass because this class declares a @Subscribe method, which EventBus
        // requires of a registered object.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no event reaches an activity that is being torn
        // down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow finish so the fade replaces the default closing animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Pushes the target on top and keeps this activity in the back stack, unlike moveTo.
     */
    public void open(Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
    }

    public void moveTo(Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        moveTo(intent);
    }

    public void moveTo(Intent intent) {
        // Clears the whole task so the target becomes its root, then finishes this activity; back
        // from the target leaves the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected void initConsecutiveBackPressDetector() {
        backPressDetector = new ConsecutiveBackPressDetector();
        // First press only shows a toast; the second runs the subclass hook and then finishes.
        backPressDetector.setOnFirstBackPressListener(() -> Toast.makeText(BaseActivity.this, "'이전' 버튼을 한번 더 누르시면 앱이 종료됩니다.", Toast.LENGTH_SHORT).show());
        backPressDetector.setOnSecondBackPressListener(() -> {
            onFinishByConsecutiveBackPressDetector();
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        // When a subclass returns false, the back press is ignored entirely.
        if (shouldUseBackKey()) {
            if (backPressDetector != null) {
                backPressDetector.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    public void hideActiveKeyboard() {
        // Does nothing when no view has focus.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    public void showLoadingDialog() {
        // Dismisses any previous dialog first so its reference is not lost and only one stays
        // open.
        dismissLoadingDialog();

        loadingDialog = new LoadingDialog(this);
        // The dialog is still created and tracked when the activity is finishing, so a later
        // dismissLoadingDialog clears it.
        if (!isFinishing() && !isDestroyed()) {
            loadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            // Any exception from dismiss is logged and swallowed, and the reference is cleared
            // either way.
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                Log.e("BaseActivity", "Loading dialog dismiss error", e);
            }
        }
        loadingDialog = null;
    }

    public void showErrorDialog(String message, final boolean finishActivityAfterConfirm) {
        final String title = "오류가 발생했습니다";
        showErrorDialog(title, message, finishActivityAfterConfirm);
    }

    public void showErrorDialog(String title, String message, final boolean finishActivityAfterConfirm) {
        // When the activity is finishing or destroyed, no dialog is shown and the activity is not
        // finished from here.
        if (!isFinishing() && !isDestroyed()) {
            new BellDialog(this, DialogType.ERROR, title, message, dialog -> {
                dialog.dismiss();
                if (finishActivityAfterConfirm) {
                    finish();
                }
            }).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.UserDidLogout event) {
        dismissLoadingDialog();
        // Any loading dialog is closed first, and confirming the message finishes the activity.
        showErrorDialog("로그아웃 되었습니다", "기기가 변경되어 로그아웃 되셨습니다.\n앱을 종료합니다.", true);
    }

    /**
     * Default handles back presses; subclasses return false to block them.
     */
    protected boolean shouldUseBackKey() {
        return true;
    }

    /**
     * Called just before finish on the second back press; empty by default.
     */
    protected void onFinishByConsecutiveBackPressDetector() {
    }
}
