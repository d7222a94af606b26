/*
 * Hosts five tab fragments behind a bottom navigation bar and links menu items to fragments by
 * array position. onCreate registers the selection listener, picks the first tab from a stored
 * push type, adds that fragment and highlights its item. It then registers the device and starts
 * back-press detection. EventBus handlers find the visible fragment by its "fragment_<index>" tag
 * and forward refresh events to it. showFragment switches tabs through the same navigation bar.
 */
package kr.co.solvobex.spww.main.activity;

import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.SPWWApp;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.common.util.Events;
import kr.co.solvobex.spww.main.fragment.BaseFragment;
import kr.co.solvobex.spww.main.fragment.BoardFragment;
import kr.co.solvobex.spww.main.fragment.DiaryFragment;
import kr.co.solvobex.spww.main.fragment.LessonListFragment;
import kr.co.solvobex.spww.main.fragment.SettingFragment;
import kr.co.solvobex.spww.main.fragment.TodayFragment;
import kr.co.solvobex.spww.main.util.Constants;
import kr.co.solvobex.spww.main.util.PushType;
import kr.co.solvobex.spww.main.util.SharedPrefsUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    private BottomNavigationView bottomNavigationView;

    /**
     * The instances are created once and reused on every switch; position i must match
     * navigationMenuItemResIds[i].
     */
    private final BaseFragment[] fragments = {
            new TodayFragment(),
            new LessonListFragment(),
            new DiaryFragment(),
            new BoardFragment(),
            new SettingFragment(),
    };

    private final int[] navigationMenuItemResIds = {
            R.id.navigation_today,
            R.id.navigation_lesson_list,
            R.id.navigation_diary,
            R.id.navigation_board,
            R.id.navigation_setting
    };

    /**
     * Holds the tag index of the fragment on screen, which the event handlers use to look it up.
     */
    private int activeFragmentIndex = Constants.TODAY_INDEX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 하단 네비게이션 바
        bottomNavigationView = findViewById(R.id.navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            // An item id not found in the array falls back to the today tab.
            int fragmentIdx = Constants.TODAY_INDEX;
            for (int i = 0; i < navigationMenuItemResIds.length; ++i) {
                if (navigationMenuItemResIds[i] == item.getItemId()) {
                    fragmentIdx = i;
                    break;
                }
            }

            // Each switch replaces the container and adds a back-stack entry;
            // commitAllowingStateLoss lets the commit run even after state is saved, at the cost
            // of losing it on restore.
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.main_container, fragments[fragmentIdx], "fragment_" + fragmentIdx)
                    .commitAllowingStateLoss();

            activeFragmentIndex = fragmentIdx;
            return true;
        });

        // Push 알림 클릭한 경우 해당하는 화면으로 전환
        String pushType = SharedPrefsUtil.getFromPrefs(this, "push_type", "");
        int fragmentIdxToOpen = Constants.TODAY_INDEX;
        if (!TextUtils.isEmpty(pushType)) {
            try {
                // valueOf throws IllegalArgumentException for an unknown name, which is caught,
                // leaving the today tab. For example, "QUESTION_ANSWER" opens the board tab.
                switch (PushType.valueOf(pushType)) {
                    case SURVEY_2:
                    case SURVEY_3:
                        fragmentIdxToOpen = Constants.LESSON_LIST_INDEX;
                        break;
                    case QUESTION_ANSWER:
                        fragmentIdxToOpen = Constants.BOARD_INDEX;
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
                Log.e("MainActivity", e.getMessage());
            }

            // The stored value is removed even when parsing failed.
            SharedPrefsUtil.removeFromPrefs(this, "push_type");
        }

        // 초기 프래그먼트 설정
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, fragments[fragmentIdxToOpen], "fragment_" + fragmentIdxToOpen)
                .commitAllowingStateLoss();

        bottomNavigationView.setSelectedItemId(navigationMenuItemResIds[fragmentIdxToOpen]);
        activeFragmentIndex = fragmentIdxToOpen;
        SPWWApp.registerDevice();
        initConsecutiveBackPressDetector();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.ArticleNeedUpdate eventType) {
        // The event is forwarded only if the visible fragment is a BoardFragment; otherwise it is
        // dropped.
        Fragment activeFrag = getSupportFragmentManager().findFragmentByTag("fragment_" + activeFragmentIndex);
        if (activeFrag instanceof BoardFragment) {
            ((BoardFragment) activeFrag).updateAdapter(eventType.type);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Events.DiaryNeedUpdate eventType) {
        // The event is forwarded only if the visible fragment is a DiaryFragment; otherwise it is
        // dropped.
        Fragment activeFrag = getSupportFragmentManager().findFragmentByTag("fragment_" + activeFragmentIndex);
        if (activeFrag instanceof DiaryFragment) {
            ((DiaryFragment) activeFrag).updateAdapter(eventType.type);
        }
    }

    /**
     * Setting the selected item behaves like tapping it, so the listener above does the fragment
     * switch; idx must be between 0 and 4.
     */
    public void showFragment(int idx) {
        bottomNavigationView.setSelectedItemId(navigationMenuItemResIds[idx]);
    }
}
