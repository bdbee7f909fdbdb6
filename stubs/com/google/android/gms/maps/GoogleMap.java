// Stand-in for Google Play services' GoogleMap (these machines have no Play services app): keeps
// its markers, camera, settings and listeners; nothing is drawn.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private boolean mMyLocationEnabled;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This stub only stores the flag, with no permission check; the real map throws
        // SecurityException when location permission is missing.
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        // Nothing here calls this listener, whereas the real map calls it when a marker is tapped.
        mOnMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        // The real GoogleMap has no such method; this returns the live list itself.
        return mMarkers;
    }

    public void clear() {
        mMarkers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
