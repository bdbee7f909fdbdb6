// Stand-in for Google Play services' FusedLocationProviderApi (these machines have no Play
// services app), backed by Android's LocationManager of the client's context.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of the enabled providers, null when none has one. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location newest = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
        }
        return newest;
    }

    /** Registers on every enabled provider but the passive one; updates arrive on the main looper. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager lm = manager(client);
        android.location.LocationListener l = client.mLocationListeners.get(listener);
        if (l != null) lm.removeUpdates(l);
        l = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        client.mLocationListeners.put(listener, l);
        for (String provider : lm.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                lm.requestLocationUpdates(provider, request.mInterval, 0, l, Looper.getMainLooper());
        }
    }
}
