// Stand-in for Google Play services' maps Marker (these machines have no Play services app).
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }
}
