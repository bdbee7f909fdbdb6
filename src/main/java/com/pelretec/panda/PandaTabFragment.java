package com.pelretec.panda;

import android.support.design.widget.TabLayout;

/**
 * A fragment shown as a tab of the TabActivity.
 */
public interface PandaTabFragment {
    void onTabReselected(TabLayout.Tab tab);

    void onTabUnselected(TabLayout.Tab tab);
}
