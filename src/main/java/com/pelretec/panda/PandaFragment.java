/*
 * Abstract base for the app's support fragments. It reports each fragment to PandaAnalytics
 * whenever the fragment becomes visible to the user, and inside a TabActivity it also tells the
 * activity which fragment is shown. It gives subclasses the application's database helper and
 * event bus. It also has helpers that convert dip to pixels and crop a bitmap to a full-width band
 * whose height is given in dip and scaled to the screen width.
 */
package com.pelretec.panda;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.model.PandaDbHelper;
import com.squareup.otto.Bus;

public abstract class PandaFragment extends Fragment {

    public String moduleId;
    public String trackedViewName; // If set, overrides class name for analytics

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tracks the fragment as a viewed screen whenever it becomes visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onFragmentBecameVisible();
        }
    }

    /**
     * The same name goes to analytics and to the tab activity, so the two always agree. An
     * override that doesn't call super drops both the analytics view and the tab update.
     */
    protected void onFragmentBecameVisible() {

        String fragmentName = getFragmentName();

        PandaAnalytics.sendView(fragmentName);

        if (getActivity() instanceof TabActivity) {
            // If parent is tabbed viewcontroller
            TabActivity tabActivity = (TabActivity) getActivity();
            tabActivity.setCurrentlyDisplayedFragmentName(fragmentName);
        }

    }

    protected String getFragmentName() {

        String fragmentAnalyticsName;

        if (trackedViewName != null) { // Tracked Name passed in
            fragmentAnalyticsName = trackedViewName;
        } else {
            // Example: a class named PlaceDetailFragment is reported as PlaceDetailViewController.
            // replace swaps every occurrence of Fragment in the simple name.
            fragmentAnalyticsName = this.getClass().getSimpleName().replace("Fragment", "ViewController");
        }

        return fragmentAnalyticsName;
    }

    /**
     * Returns null while the fragment is detached from an activity, so callers must cope with a
     * missing helper.
     */
    protected PandaDbHelper getPandaDbHelper() {
        PandaDbHelper helper = null;
        if (getActivity() != null) {
            PandaApplication app = (PandaApplication) getActivity().getApplication();
            if (app != null) {
                helper = app.getDbHelper();
            }
        }
        return helper;
    }

    protected PandaFragmentActivity getPandaActivity() {
        return (PandaFragmentActivity) getActivity();
    }

    /**
     * Unlike getPandaDbHelper, this has no null check and needs an attached activity.
     */
    protected Bus getPandaDbEventBus() {
        PandaApplication app = (PandaApplication) getActivity().getApplication();
        return app.getDbEventBus();
    }

    /**
     * Example: 10 dip on a screen with density 3.0 gives 30 px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Crops a full-width band that starts 20% down the bitmap. The band height scales the dip
     * height by bitmap width over screen width. For example, a 1080 px wide bitmap on a 720 px
     * screen gives a ratio of 1.5, so 200 dip at density 2 (400 px) becomes 600 px. The start plus
     * that height must stay inside the bitmap, or createBitmap throws IllegalArgumentException.
     */
    public Bitmap bitmapCroppedToHeightDip(Bitmap bitmap, float croppedHeightDip){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float originalBitmapWidth = bitmap.getWidth();
        float originalBitmapHeight = bitmap.getHeight();
        // Ratio between bitmap width and screen width, applied to the requested height
        float imageCroppedRatio = originalBitmapWidth / size.x;
        int imageCroppedWidth = (int) originalBitmapWidth;
        int imageCroppedHeight = (int) (imageCroppedRatio * dipToPixels(getActivity().getApplicationContext(), croppedHeightDip));
        int startingCroppingPositionY= (int) (0.2f * originalBitmapHeight);
        int startingCroppingPositionX=0;

        Bitmap croppedHeaderBitmap = Bitmap.createBitmap(bitmap,startingCroppingPositionX, startingCroppingPositionY ,imageCroppedWidth, imageCroppedHeight, null, false);


        return croppedHeaderBitmap;
    }
    /**
     * Same band size as bitmapCroppedToHeightDip, but taken from the top edge (y = 0) instead of
     * 20% down. The requested height must still fit within the bitmap height.
     */
    public Bitmap bitmapMoreCroppedToHeightDip(Bitmap bitmap, float croppedHeightDip){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float originalBitmapWidth = bitmap.getWidth();
        float originalBitmapHeight = bitmap.getHeight();
        // Ratio between bitmap width and screen width, applied to the requested height
        float imageCroppedRatio = originalBitmapWidth / size.x;
        int imageCroppedWidth = (int) originalBitmapWidth;
        int imageCroppedHeight = (int) (imageCroppedRatio * dipToPixels(getActivity().getApplicationContext(), croppedHeightDip));
        int startingCroppingPositionY= 0;
        int startingCroppingPositionX=0;

        Bitmap croppedHeaderBitmap = Bitmap.createBitmap(bitmap,startingCroppingPositionX, startingCroppingPositionY ,imageCroppedWidth, imageCroppedHeight, null, false);


        return croppedHeaderBitmap;
    }

}
