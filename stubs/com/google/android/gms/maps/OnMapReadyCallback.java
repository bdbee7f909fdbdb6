// Stand-in for Google Play services' maps OnMapReadyCallback (these machines have no Play services
// app).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
