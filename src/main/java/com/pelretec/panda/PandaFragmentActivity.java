package com.pelretec.panda;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.pelretec.panda.model.PandaDbHelper;
import com.squareup.otto.Bus;

import net.triptale.base.R;

/**
 * Base activity with the shared toolbar (layout/toolbar.xml, included by the subclass's own
 * layout) and access to the application's database helper and event bus.
 */
public class PandaFragmentActivity extends AppCompatActivity {

    /**
     * Call after setContentView. The title goes into toolbar_title; the default title is hidden.
     */
    public void setupToolbar(String title) {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
    }

    public void hideToolbar() {
        findViewById(R.id.appbar_layout).setVisibility(View.GONE);
    }

    public PandaDbHelper getPandaDbHelper() {
        return ((PandaApplication) getApplication()).getDbHelper();
    }

    public Bus getPandaDbEventBus() {
        return ((PandaApplication) getApplication()).getDbEventBus();
    }

    /**
     * The id put as "content_autoid" by the caller, or -1.
     */
    public int getAutoIdArgument() {
        return getIntent().getIntExtra("content_autoid", -1);
    }

    public Drawable generateShape(int startColor, int endColor, int strokeColor, int strokeWidth, float radius) {
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
        shape.setStroke(strokeWidth, strokeColor);
        shape.setCornerRadius(radius);
        return shape;
    }

    public PandaSharingUtility getSharingUtility() {
        return new PandaSharingUtility(this);
    }

    /**
     * The toolbar's up button closes the screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
