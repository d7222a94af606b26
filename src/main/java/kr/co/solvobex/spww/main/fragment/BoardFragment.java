/*
 * Shows a two-tab board screen whose tabs drive a non-swipeable pager, plus a write button that
 * opens BoardEditActivity in add mode. onCreateView must assign viewPager and tabLayout before
 * calling updateAdapter, because updateAdapter installs a new BoardAdapter and rewires the tab and
 * page listeners on them. The tab listener keeps currentBoardType in step with the selected tab,
 * and openBoardEditActivity reads that field when it builds its intent. BoardAdapter holds TALK
 * and QUESTION contents fragments, both built in its constructor.
 */
package kr.co.solvobex.spww.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import kr.co.solvobex.spww.R;
import kr.co.solvobex.spww.common.activity.BaseActivity;
import kr.co.solvobex.spww.main.activity.BoardEditActivity;
import kr.co.solvobex.spww.main.util.BoardEditMode;
import kr.co.solvobex.spww.main.util.BoardType;
import kr.co.solvobex.spww.main.view.NonSwipeableViewPager;

public class BoardFragment extends BaseFragment {
    private TabLayout tabLayout;
    private NonSwipeableViewPager viewPager;

    private BoardAdapter boardAdapter;
    /**
     * Tells the edit screen which board a new post belongs to. Starts as TALK to match tab 0, and
     * the tab listener set up in updateAdapter changes it after that.
     */
    private BoardType currentBoardType = BoardType.TALK;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_board, container, false);
        viewPager = view.findViewById(R.id.view_pager);
        view.findViewById(R.id.nav_write_button).setOnClickListener(v -> openBoardEditActivity());
        tabLayout = view.findViewById(R.id.board_tab);
        updateAdapter(BoardType.TALK);
        return view;
    }

    /**
     * Does nothing while the fragment has no activity, because getActivity() then returns null.
     * The board type is sent twice, once as the enum and once as its name() string, so TALK also
     * travels as "TALK".
     */
    private void openBoardEditActivity() {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity != null) {
            Intent intent = new Intent(baseActivity, BoardEditActivity.class);
            intent.putExtra("key_board_type", currentBoardType);
            intent.putExtra("article_type", currentBoardType.name());
            intent.putExtra("board_edit_mode", BoardEditMode.ADD);
            startActivity(intent);
        }
    }

    /**
     * Rebuilds the pager and then selects the page at boardType.ordinal(). The enum's declaration
     * order must therefore match BoardAdapter's positions, with TALK at 0 and QUESTION at 1, or
     * the wrong tab opens.
     */
    public void updateAdapter(BoardType boardType) {
        boardAdapter = new BoardAdapter(getChildFragmentManager(), BoardType.values().length);
        viewPager.setAdapter(boardAdapter);
        // The previous call's listeners are dropped first, so repeated calls do not pile them up.
        viewPager.clearOnPageChangeListeners();
        tabLayout.clearOnTabSelectedListeners();
        // Page changes move the tab strip, and the tab listener below moves the pager, so either
        // control keeps the other in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Position 0 maps to TALK and every other position to QUESTION, the same split
                // getPageTitle uses.
                if (tab.getPosition() == 0) {
                    currentBoardType = BoardType.TALK;
                } else {
                    currentBoardType = BoardType.QUESTION;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // setupWithViewPager builds the tabs from the adapter, taking each tab's label from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager.setCurrentItem(boardType.ordinal());
    }

    /**
     * Keeps the page fragments in a list, so getItem returns the same instance for a given
     * position every time it is asked.
     */
    class BoardAdapter extends FragmentStatePagerAdapter {
        private List<BoardContentsFragment> fragments = new ArrayList<>();
        private int tabCount;

        private BoardAdapter(FragmentManager fm, int tabCount) {
            super(fm);

            fragments.add(BoardContentsFragment.newInstance(BoardType.TALK));
            fragments.add(BoardContentsFragment.newInstance(BoardType.QUESTION));

            this.tabCount = tabCount;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the enum's title field, with the same 0-to-TALK split as the tab
            // listener.
            if (position == 0) {
                return BoardType.TALK.title;
            } else {
                return BoardType.QUESTION.title;
            }
        }

        @Override
        public Fragment getItem(int position) {
                return fragments.get(position);
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }
}
