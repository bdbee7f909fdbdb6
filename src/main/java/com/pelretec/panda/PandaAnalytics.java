package com.pelretec.panda;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Reports screen views through the application's global tracker.
 */
public class PandaAnalytics {

    private static PandaApplication mApplication;

    public static void setApplication(PandaApplication application) {
        mApplication = application;
    }

    /**
     * Sends nothing when there is no tracker (no Play services).
     */
    public static void sendView(String screenName) {
        Tracker tracker = mApplication.getTracker(PandaApplication.TrackerName.GLOBAL_TRACKER);
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
