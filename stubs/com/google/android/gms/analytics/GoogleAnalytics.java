// Stand-in for Google Play services' GoogleAnalytics (these machines have no Play services app):
// hits go to the log (tag GAv4) instead of the analytics service.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final Context mContext;
    private final Logger mLogger = new Logger();
    boolean mDryRun;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    /** One instance per application: a new application context makes a new one. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) sInstance = new GoogleAnalytics(app);
        return sInstance;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public Logger getLogger() {
        return mLogger;
    }

    /** A tracker named by its configuration resource (res/xml). */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, mContext.getResources().getResourceEntryName(configResId));
    }
}
