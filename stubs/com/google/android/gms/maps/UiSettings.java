// Stand-in for Google Play services' maps UiSettings (these machines have no Play services app).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mZoomControls, mMyLocationButton = true, mGestures = true;

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mGestures = enabled;
    }
}
