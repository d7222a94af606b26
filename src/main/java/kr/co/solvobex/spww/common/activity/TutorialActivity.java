/*
 * Shows a six-page tutorial in a ViewPager with a dot indicator and two buttons. The front button
 * goes back one page, and the back button goes forward or, on the last page, ends the tutorial.
 * The comeFrom extra decides how it ends: ENTRY continues to the notification setting screen, and
 * any other value finishes. MAIN also sends a view log. currentPosition is shared by the page
 * listener and both buttons: a button changes it first and then calls setCurrentItem, and
 * onPageSelected stores the same value again.
 */
package kr.co.solvobex.spww.common.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.api.ApiException;
import kr.co.solvobex.spww.common.api.ApiManager;
import kr.co.solvobex.spww.main.fragment.TutorialFragment;
import kr.co.solvobex.spww.main.util.AppMode;
import kr.co.solvobex.spww.main.util.CircleAnimIndicator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TutorialActivity extends BaseActivity {

    /**
     * SurveyActivity passes AppMode.ENTRY under this key.
     */
    public static final String COME_FROM_EXTRA_KEY = "come_from";
    @ColorInt private static final int NEXT_BUTTON_BACKGROUND_COLOR = Color.parseColor("#31b589");
    @ColorInt private static final int LAST_BUTTON_BACKGROUND_COLOR = Color.parseColor("#ffd669");
    @ColorInt private static final int NEXT_BUTTON_TEXT_COLOR = Color.parseColor("#ffffff");
    @ColorInt private static final int LAST_BUTTON_TEXT_COLOR = Color.parseColor("#394a63");
    /**
     * Sets the adapter's page count and the number of indicator dots, and marks the last page as
     * TUTORIAL_COUNT - 1, which is index 5 for six pages.
     */
    private static final int TUTORIAL_COUNT = 6;

    /**
     * Replaced in onCreate by the intent extra.
     */
    private AppMode comeFrom = AppMode.ENTRY;

    /**
     * Builds a new TutorialFragment for each position on request. FragmentStatePagerAdapter can
     * destroy off-screen pages and ask for them again.
     */
    class TutorialAdapter extends FragmentStatePagerAdapter {

        private int tabCount;

        private TutorialAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            return TutorialFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the buttons' idea of the current page in step with swipes, not only with
            // button presses.
            currentPosition = position;

            circleAnimIndicator.selectDot(position);

            // The first page hides the back-one-page button, since there is nothing before it.
            if (position == 0) {
                frontButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            }
            else if(position == TUTORIAL_COUNT - 1) {
                frontButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);

                // On the last page the label reads "start" when the tutorial follows survey entry
                // and "close" otherwise, matching what the click handler does.
                if (comeFrom == AppMode.ENTRY) {
                    backButton.setText("시작하기");
                } else {
                    backButton.setText("닫기");
                }

                backButton.setBackgroundColor(LAST_BUTTON_BACKGROUND_COLOR);
                backButton.setTextColor(LAST_BUTTON_TEXT_COLOR);

            }
            else {
                // Middle pages restore the "next" label and colours, so swiping back from the last
                // page undoes its styling.
                frontButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                backButton.setText("다음");
                backButton.setBackgroundColor(NEXT_BUTTON_BACKGROUND_COLOR);
                backButton.setTextColor(NEXT_BUTTON_TEXT_COLOR);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private ViewPager viewPager;
    private CircleAnimIndicator circleAnimIndicator;
    private int currentPosition;

    private TextView frontButton;
    private TextView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        comeFrom = (AppMode)getIntent().getSerializableExtra(COME_FROM_EXTRA_KEY);

        viewPager = findViewById(R.id.viewPager);
        circleAnimIndicator = findViewById(R.id.circleAnimIndicator);
        frontButton = findViewById(R.id.button_front);
        backButton = findViewById(R.id.button_back);

        initViewPager();

        frontButton.setOnClickListener((v) -> {
            // On page 0 a press is ignored, so currentPosition never goes below zero.
            if(currentPosition != 0) {
                viewPager.setCurrentItem(--currentPosition);
            }
        });

        backButton.setOnClickListener((v) -> {
            // Only at index 5 does the button leave the tutorial. Any earlier index moves forward
            // by one, so currentPosition never passes the last page.
            if(currentPosition == TUTORIAL_COUNT - 1) {
                if (comeFrom == AppMode.ENTRY) {
                    moveToSelfCareNotificationSettingActivity();
                } else {
                    finish();
                }
            } else {
                viewPager.setCurrentItem(++currentPosition);
            }
        });

        // Only a tutorial opened from MAIN is logged. Any other comeFrom value, including ENTRY,
        // calls initConsecutiveBackPressDetector instead.
        if (comeFrom == AppMode.MAIN) {
            trySendLog();
        } else {
            initConsecutiveBackPressDetector();
        }
    }

    private void trySendLog() {
        ApiManager.getLogService().logTutorialView().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                // A response that is not successful is turned into an ApiException so that both
                // kinds of error reach the same logging.
                if (!response.isSuccessful()) {
                    onFailure(call, new ApiException(ApiManager.getErrorMessage(response.errorBody())));
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                // Errors are only logged. The tutorial works the same whether or not the log call
                // succeeds.
                if (call.isCanceled()) return;
                Log.e("TutorialActivity", "logTutorialView API error", t);
            }
        });
    }

    private void initViewPager() {
        TutorialAdapter adapter = new TutorialAdapter(getSupportFragmentManager(), TUTORIAL_COUNT);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(mOnPageChangeListener);

        initIndicator();
    }

    private void initIndicator() {
        circleAnimIndicator.setItemMargin(15);
        circleAnimIndicator.setAnimDuration(300);
        // One dot is made per page, using the first drawable for unselected dots and the second
        // for the selected one. onPageSelected moves the selection.
        circleAnimIndicator.createDotPanel(TUTORIAL_COUNT, R.drawable.ic_indicator_non, R.drawable.ic_indicator_on);
    }

    private void moveToSelfCareNotificationSettingActivity() {
        Intent intent = new Intent(this, SelfCareNotificationSettingActivity.class);
        // The literal matches COME_FROM_EXTRA_KEY's value, and ENTRY is passed because this path
        // is only taken when the tutorial follows entry.
        intent.putExtra("come_from", AppMode.ENTRY);
        moveTo(intent);
    }
}
