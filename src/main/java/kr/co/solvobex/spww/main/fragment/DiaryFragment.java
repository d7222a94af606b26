/*
 * Hosts the diary screen: two tabs over a non-swipeable pager, each showing a
 * DiaryContentsFragment for the same date, one for Constants.TO_ME and one for Constants.TO_BABY.
 * The date starts as the moment the fragment is created and is replaced when DiaryCalendarActivity
 * returns RESULT_OK with a selected date. Each change goes through updateAdapter, which builds a
 * new DiaryAdapter carrying the date, so the child pages are recreated and load that day's entry.
 */
package kr.co.solvobex.spww.main.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.main.activity.DiaryCalendarActivity;
import kr.co.solvobex.spww.main.util.Constants;
import kr.co.solvobex.spww.main.view.NonSwipeableViewPager;

public class DiaryFragment extends BaseFragment {
    /**
     * Matches the positions DiaryAdapter serves: 0 for TO_ME and 1 for TO_BABY.
     */
    private static final int CHILD_FRAGMENT_COUNT = 2;
    private static final int DIARY_CALENDAR_ACTIVITY_REQUEST_CODE = 1;

    private TabLayout tabLayout;
    private NonSwipeableViewPager viewPager;

    /**
     * The day passed to both child pages. It starts as the current time and changes only in
     * onActivityResult.
     */
    private Date date = new Date();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diary, container, false);

        viewPager = view.findViewById(R.id.view_pager);
        view.findViewById(R.id.nav_calendar_button).setOnClickListener(v -> openDiaryCalendarActivity());
        tabLayout = view.findViewById(R.id.diary_tab);
        updateAdapter(0);
        return view;
    }

    /**
     * A new adapter is needed whenever date changes, because DiaryAdapter copies the date when it
     * is built and getItem creates its children from that copy. index picks the tab shown first, 0
     * being TO_ME.
     */
    public void updateAdapter(int index) {
        DiaryAdapter tabAdapter = new DiaryAdapter(getChildFragmentManager(), CHILD_FRAGMENT_COUNT, date);
        viewPager.setAdapter(tabAdapter);
        // The previous call's listeners are dropped first, so repeated calls do not pile them up.
        viewPager.clearOnPageChangeListeners();
        tabLayout.clearOnTabSelectedListeners();
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The tab labels come from DiaryAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager.setCurrentItem(index);
    }

    /**
     * The fragment's own startActivityForResult is used, so the result comes back to this
     * fragment's onActivityResult.
     */
    private void openDiaryCalendarActivity() {
        Intent intent = new Intent(getActivity(), DiaryCalendarActivity.class);
        startActivityForResult(intent, DIARY_CALENDAR_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and results that are not OK go to the superclass. A matching OK
        // result is consumed here even when the fragment is no longer added.
        if (requestCode == DIARY_CALENDAR_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (isAdded()) {
                // Replacing date and then rebuilding the adapter makes both pages reload for the
                // chosen day, starting again on tab 0.
                date = (Date) data.getSerializableExtra(DiaryCalendarActivity.DIARY_SELECTED_DATE_EXTRA_KEY);
                Log.d("DiaryFragment", "Date selected from calendar: " + date.toString());
                updateAdapter(0);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * getItem builds a new child on each call instead of caching it, so a page recreated by
     * FragmentStatePagerAdapter gets fresh arguments from the current date.
     */
    class DiaryAdapter extends FragmentStatePagerAdapter {
        private int tabCount;
        private Date date;

        private DiaryAdapter(FragmentManager fm, int tabCount, Date date) {
            super(fm);

            this.tabCount = tabCount;
            this.date = date;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return DiaryContentsFragment.newInstance(Constants.TO_ME, date);
            } else {
                return DiaryContentsFragment.newInstance(Constants.TO_BABY, date);
            }
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gets the TO_ME label and any other position the TO_BABY label, the same
            // split getItem uses.
            if (position == 0) {
                return "나에게";
            } else {
                return "아가야";
            }
        }
    }
}
