/*
 * Application subclass that sets up process-wide services at startup and hands them to the rest of
 * the code. onCreate runs the setup in a fixed order: optional Facebook SDK init, the static
 * context, the ORMLite database helper, then the Universal Image Loader singleton with its caches
 * and default display options, and finally PandaConfiguration and PandaAnalytics. Fragments reach
 * the helper and the event bus by casting their activity's application and calling getDbHelper and
 * getDbEventBus. The helper is null until onCreate has run. Analytics trackers are built lazily by
 * getTracker and cached per id.
 */
package com.pelretec.panda;

import android.app.Application;
import android.content.Context;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.model.PandaDbHelper;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.squareup.otto.Bus;

import java.io.File;
import java.util.HashMap;

import net.triptale.base.R;

public class PandaApplication extends Application {
    /**
     * Otto bus for database events. It is created in the instance initializer, so it exists before
     * onCreate runs, and there is one bus per application object.
     */
    protected Bus mDatabaseEventBus;
    protected PandaDbHelper mGlobalDbHelper;
    protected PandaConfiguration mConfiguration;
    /**
     * Static so getContext can serve code that has no Context of its own. It holds null until
     * onCreate assigns it.
     */
    private static Context mContext;

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    {
        mDatabaseEventBus = new Bus();
    }

    public PandaApplication() {
        super();
    }

    /**
     * Cache of built trackers. Only GLOBAL_TRACKER ever gets an entry here, so the other ids
     * always come back as null.
     */
    public HashMap<TrackerName,Tracker> mTrackers = new HashMap<TrackerName,Tracker>();
    /**
     * Returns null when Google Play services is not available or when no tracker is built for the
     * id. It is synchronized so that two callers can't both build and store a tracker for the same
     * id.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        Tracker t = null;
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            if(mTrackers.containsKey(trackerId) == false) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                analytics.setDryRun(false);
                analytics.getLogger().setLogLevel(Logger.LogLevel.INFO);

                Tracker myTracker = null;

                // Only the global tracker is configured
                if(trackerId == TrackerName.GLOBAL_TRACKER) {
                    myTracker = analytics.newTracker(R.xml.global_tracker);
                }

                if(myTracker != null) {
                    myTracker.enableAdvertisingIdCollection(true);
                    mTrackers.put(trackerId, myTracker);
                }

            }
            t = mTrackers.get(trackerId);
        }

        return t;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getIdentifier returns 0 when there is no string resource named facebook_app_id, so
        // builds without one skip the Facebook SDK.
        if (getResources().getIdentifier("facebook_app_id", "string", getPackageName()) != 0) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }

        mContext = this;

        mGlobalDbHelper = OpenHelperManager.getHelper(getApplicationContext(), PandaDbHelper.class);

        File pandaCacheDir;
        File externalCacheDir = getApplicationContext().getExternalCacheDir();
        // The external cache is null when shared storage is unavailable, so the internal cache dir
        // is the fallback. In either case the images go into an images subfolder.
        if (externalCacheDir !=null) pandaCacheDir = externalCacheDir; else pandaCacheDir = getCacheDir();
        pandaCacheDir = new File(pandaCacheDir.getAbsolutePath() +"/images");

        DisplayImageOptions.Builder globalDioBuilder = new DisplayImageOptions.Builder();
        globalDioBuilder.cacheInMemory(true);
        globalDioBuilder.cacheOnDisc(true);

        globalDioBuilder.showImageOnLoading(MainActivity.ResourceNamed("drawable/image_loading_placeholder"));
        globalDioBuilder.showImageForEmptyUri(MainActivity.ResourceNamed("drawable/image_placeholder"));
        globalDioBuilder.showImageOnFail(MainActivity.ResourceNamed("drawable/image_loading_placeholder"));
        globalDioBuilder.displayer(new FadeInBitmapDisplayer(150, true, true, false));
        globalDioBuilder.resetViewBeforeLoading(false);

        ImageLoaderConfiguration.Builder globalLoaderConfigBuilder =
        new ImageLoaderConfiguration.Builder(getApplicationContext());
        // 10 * 1024 * 1024 = 10,485,760 bytes of decoded bitmaps are kept in memory. The disc
        // cache limit set below is 100 * 1024 * 1024 bytes.
        globalLoaderConfigBuilder.memoryCache(new LruMemoryCache(10 * 1024 * 1024));
        globalLoaderConfigBuilder.discCache(new UnlimitedDiskCache(pandaCacheDir));
        globalLoaderConfigBuilder.discCacheSize(100 * 1024 * 1024);
        globalLoaderConfigBuilder.defaultDisplayImageOptions(globalDioBuilder.build());

        // This must run before any ImageLoader.getInstance().displayImage call, such as those in
        // PandaImageHandler. The options built above become the defaults for calls that pass none.
        ImageLoader.getInstance().init(globalLoaderConfigBuilder.build());

        mConfiguration = PandaConfiguration.getInstance(this);

        PandaAnalytics.setApplication(this);

    }

    public Bus getDbEventBus() {
        return mDatabaseEventBus;
    }

    public PandaDbHelper getDbHelper() {
        return mGlobalDbHelper;
    }

    public PandaConfiguration getPandaConfiguration() {
        return mConfiguration;
    }

    public static Context getContext() {
        return mContext;
    }

}
