/*
 * Wraps one place as a Mapbox marker titled with the place's name at its coordinates, with the
 * place attached as the marker's related object. It passes the marker to the interface's setMarker
 * before the call returns.
 */
package com.pelretec.evp;

import android.content.Context;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;

import java.util.concurrent.Executor;

/**
 * Builds the offline (Mapbox) map marker of a place, with Mapbox's default pin, and hands it to the
 * interface.
 */
public class MapMarkerHelper {

    private Place mPlace;
    private MapMarkerInterface mInterface;

    /**
     * The third argument is not kept.
     */
    public MapMarkerHelper(Place place, MapMarkerInterface markerInterface, Object unused) {
        mPlace = place;
        mInterface = markerInterface;
    }

    /**
     * Uses neither the context nor the database helper.
     */
    public void getConfiguredOfflineMapMarkerForPlace(Context context, PandaDbHelper dbHelper) {
        Marker marker = new Marker(mPlace.name, "", new LatLng(mPlace.latitude, mPlace.longitude));
        marker.setRelatedObject(mPlace);
        mInterface.setMarker(mPlace, marker);
    }

    public interface MapMarkerInterface {
        void setMarker(Place place, Object marker);
        Executor getImageDownloadExecutor();
    }
}
