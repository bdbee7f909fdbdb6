/*
 * Reads the group id from the auto-id argument instead of the groupId extra. It follows the user's
 * location only while the screen is resumed and switches it off in onPause.
 */
package com.pelretec.evp.activities;

import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;

/** The group's (content_autoid) route on the offline map, following the user's location. */
public class TrackRouteActivity extends GroupOfflineMapActivity {

    @Override
    protected int getGroupId() {
        return getAutoIdArgument();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.setUserLocationEnabled(true).setUserLocationTrackingMode(UserLocationOverlay.TrackingMode.FOLLOW);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.setUserLocationEnabled(false);
    }
}
