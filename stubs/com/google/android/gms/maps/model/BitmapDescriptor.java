// Stand-in for Google Play services' maps BitmapDescriptor (these machines have no Play services
// app): names the image of a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final String mSource;

    BitmapDescriptor(String source) {
        mSource = source;
    }
}
