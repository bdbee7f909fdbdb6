/*
 * Shows LinksPageFragment full screen with the toolbar hidden. It passes the fragment the module
 * id from the intent's moduleId extra and an isWelcomeScreen flag set to true.
 */
package com.pelretec.evp.activities;

import android.os.Bundle;

import com.pelretec.evp.fragments.LinksPageFragment;
import com.pelretec.panda.PandaFragmentActivity;

import net.triptale.base.R;

public class LinksPageActivity extends PandaFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        hideToolbar();

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on a fresh start, which avoids a duplicate.
        if (savedInstanceState == null) {
            LinksPageFragment welcomeFragment = new LinksPageFragment();
            welcomeFragment.moduleId = getIntent().getStringExtra("moduleId");

            Bundle extras = new Bundle();
            extras.putBoolean("isWelcomeScreen", true);
            welcomeFragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().add(R.id.container,welcomeFragment).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPandaDbEventBus().unregister(this);
    }
}
