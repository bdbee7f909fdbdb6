// Stand-in for Google Play services' maps CameraUpdateFactory (these machines have no Play services
// app).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(new CameraPosition(target, zoom));
    }

    /** Centres the bounds, zoomed so that the larger span fills one tile: log2(360 / span). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        float zoom = (float) Math.min(21, Math.max(0, Math.log(360 / span) / Math.log(2)));
        return newLatLngZoom(bounds.getCenter(), zoom);
    }
}
