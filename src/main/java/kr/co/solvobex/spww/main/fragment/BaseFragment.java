/*
 * Forwards fragment requests for navigation, the loading dialog and error dialogs to the host
 * activity. Each method casts getActivity() to BaseActivity, so the host must be one or the cast
 * throws, and does nothing when the fragment is detached.
 */
package kr.co.solvobex.spww.main.fragment;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import kr.co.solvobex.spww.common.activity.BaseActivity;

public class BaseFragment extends Fragment {

    public void open(@NonNull Class<?> cls) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.open(cls);
        }
    }

    public void moveTo(@NonNull Class<?> cls) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.moveTo(cls);
        }
    }

    public void moveTo(@NonNull Intent intent) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.moveTo(intent);
        }
    }

    public void showLoadingDialog() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.showLoadingDialog();
        }
    }

    public void dismissLoadingDialog() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.dismissLoadingDialog();
        }
    }

    /**
     * Supplies a fixed title meaning "an error occurred" and passes the message and finish flag
     * through.
     */
    public void showErrorDialog(@NonNull String message, boolean needFinish) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.showErrorDialog("오류가 발생했습니다", message, needFinish);
        }
    }

    public void showErrorDialog(@NonNull String title, @NonNull String message, boolean needFinish) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.showErrorDialog(title, message, needFinish);
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the host's loading dialog before super.onDestroy so a dialog opened for this
        // fragment's request does not stay on screen after it.
        dismissLoadingDialog();
        super.onDestroy();
    }
}
