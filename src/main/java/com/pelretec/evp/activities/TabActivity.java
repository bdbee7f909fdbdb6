package com.pelretec.evp.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.pelretec.evp.fragments.EventCalendarFragment;
import com.pelretec.evp.fragments.FavoritePlacesFragment;
import com.pelretec.evp.fragments.MapFragment;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaTabFragment;

import net.triptale.base.R;

/**
 * The tab screen: events, map and favourites in a pager under a tab strip.
 */
public class TabActivity extends PandaFragmentActivity {

    private static final int[] TITLES = {R.string.all_events, R.string.tab_title_map, R.string.tab_title_favorites};

    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;
    private final Fragment[] mFragments = new Fragment[TITLES.length];
    private int mFavoritesVersion;
    private String mCurrentlyDisplayedFragmentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        setupToolbar(getString(R.string.app_name));
        // The tab screen is the root, so it has no up button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        mViewPager = (ViewPager) findViewById(R.id.tab_pager);
        mTabsAdapter = new TabsAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mTabsAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(mViewPager);
        // Selecting is done by the pager; unselect and reselect are passed on to the tab's fragment.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Fragment fragment = mFragments[tab.getPosition()];
                if (fragment instanceof PandaTabFragment)
                    ((PandaTabFragment) fragment).onTabUnselected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Fragment fragment = mFragments[tab.getPosition()];
                if (fragment instanceof PandaTabFragment)
                    ((PandaTabFragment) fragment).onTabReselected(tab);
            }
        });
    }

    /**
     * Called by a tab's fragment as it becomes visible.
     */
    public void setCurrentlyDisplayedFragmentName(String name) {
        mCurrentlyDisplayedFragmentName = name;
    }

    public String getCurrentlyDisplayedFragmentName() {
        return mCurrentlyDisplayedFragmentName;
    }

    /**
     * Replaces the favourites tab's fragment, so it shows its list or its empty view anew; the
     * selected tab stays. Called from the fragment's onResume, while the fragment manager is busy,
     * so the work is posted.
     */
    public void refreshTabs() {
        mViewPager.post(() -> {
            Fragment old = mFragments[2];
            // A new item id gives the new fragment its own tag.
            mFavoritesVersion++;
            mTabsAdapter.notifyDataSetChanged();
            getSupportFragmentManager().beginTransaction().remove(old).commitNowAllowingStateLoss();
        });
    }

    private class TabsAdapter extends FragmentPagerAdapter {
        private Object mPrimaryItem;
        private int mPrimaryPosition;

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                EventCalendarFragment events = new EventCalendarFragment();
                events.moduleId = "events";
                return events;
            }
            return position == 1 ? new MapFragment() : FavoritePlacesFragment.newInstance();
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }

        @Override
        public long getItemId(int position) {
            return position == 2 ? position + TITLES.length * mFavoritesVersion : position;
        }

        @Override
        public int getItemPosition(Object object) {
            // Only refreshTabs changes the data set: the favourites fragment goes.
            return object == mFragments[2] ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return mFragments[position] = (Fragment) super.instantiateItem(container, position);
        }

        /**
         * The pager names the shown page before the fragments it has just created are attached;
         * the fragment is told it is visible once finishUpdate has attached it, so it can reach
         * the activity (toolbar, screen name for analytics and setCurrentlyDisplayedFragmentName).
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mPrimaryPosition = position;
            mPrimaryItem = object;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            if (mPrimaryItem != null)
                super.setPrimaryItem(container, mPrimaryPosition, mPrimaryItem);
        }
    }
}
