// Stand-in for Google Play services' GooglePlayServicesUtil (these machines have no Play services
// app); the stand-ins in this tree are always there, so they are available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
