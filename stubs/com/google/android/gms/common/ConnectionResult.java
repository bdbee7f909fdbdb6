// Stand-in for Google Play services' ConnectionResult (these machines have no Play services app).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
