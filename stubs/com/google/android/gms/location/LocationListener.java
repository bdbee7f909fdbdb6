// Stand-in for Google Play services' LocationListener (these machines have no Play services app).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
