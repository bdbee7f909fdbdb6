// Stand-in for Google Play services' analytics Tracker (these machines have no Play services
// app): each hit is written to the log, tag GAv4, with the screen it reports.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final String mName;
    private String mScreenName;
    private boolean mAdIdCollection;

    Tracker(GoogleAnalytics analytics, String name) {
        mAnalytics = analytics;
        mName = name;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        if (mAnalytics.getLogger().mLogLevel <= Logger.LogLevel.INFO)
            Log.i("GAv4", (mAnalytics.mDryRun ? "Dry run hit " : "Hit ") + params + " screen=" + mScreenName
                    + " tracker=" + mName + " adid=" + mAdIdCollection);
    }
}
