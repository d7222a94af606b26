/*
 * Builds the settings screen, where each tappable row launches another activity and two text views
 * show a version label and a device information string. The notification-setting and tutorial rows
 * go through private helpers that add a "come_from" extra set to AppMode.MAIN. The research
 * introduction, terms and license rows call open(...) with just the activity class.
 */
package kr.co.solvobex.spww.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.SPWWApp;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.activity.ResearchIntroductionActivity;
import kr.co.solvobex.spww.common.activity.SelfCareNotificationSettingActivity;
import kr.co.solvobex.spww.common.activity.TutorialActivity;
import kr.co.solvobex.spww.entry.activity.TermsActivity;
import kr.co.solvobex.spww.main.activity.LicenseActivity;
import kr.co.solvobex.spww.main.util.AppMode;

public class SettingFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        view.findViewById(R.id.self_care_notification_setting_container).setOnClickListener(v -> {
            openSelfCareNotificationSettingActivity();
        });

        view.findViewById(R.id.research_introduction_container).setOnClickListener(v -> {
            open(ResearchIntroductionActivity.class);
        });

        view.findViewById(R.id.tutorial_container).setOnClickListener(v -> {
            openTutorialActivity();
        });

        view.findViewById(R.id.terms_container).setOnClickListener(v -> {
            open(TermsActivity.class);
        });

        view.findViewById(R.id.license_container).setOnClickListener(v -> {
            open(LicenseActivity.class);
        });

        ((TextView)view.findViewById(R.id.app_version_text)).setText(getApplicationVersionString());
        ((TextView)view.findViewById(R.id.device_info_text)).setText(SPWWApp.getDeviceInformationString());
        return view;
    }

    private void openSelfCareNotificationSettingActivity() {
        // getActivity() returns null once the fragment is detached, so a late tap does nothing
        // instead of building an intent without a context. The come_from extra tells the started
        // activity that it was launched from AppMode.MAIN.
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, SelfCareNotificationSettingActivity.class);
            intent.putExtra("come_from", AppMode.MAIN);
            startActivity(intent);
        }
    }

    private void openTutorialActivity() {
        // Uses the same null guard and come_from extra as the notification-setting helper, but
        // starts the tutorial.
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, TutorialActivity.class);
            intent.putExtra("come_from", AppMode.MAIN);
            startActivity(intent);
        }
    }

    /**
     * Returns a fixed label that app_version_text shows as-is; it is not read from the installed
     * package, so it changes only when this literal is edited.
     */
    private String getApplicationVersionString() {
        return "1.1 (201909231)";
    }
}
