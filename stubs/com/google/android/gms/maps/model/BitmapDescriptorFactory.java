// Stand-in for Google Play services' maps BitmapDescriptorFactory (these machines have no Play
// services app).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromAsset(String assetName) {
        return new BitmapDescriptor("asset:" + assetName);
    }
}
