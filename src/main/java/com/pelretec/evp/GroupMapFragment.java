/*
 * Draws places as Google Maps markers. getPlaces takes them from the provider when one is set,
 * else from the group in the groupId argument. refreshMapMarkers clears the map, fits the camera
 * to the places and adds the markers. It runs on onMapReady and again on setUpClusterer, which
 * switches from one marker per place to grid clustering. Subclasses replace only getPlaces.
 */
package com.pelretec.evp;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.model.Place;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Online map of the provider's places, or of the group's places when no provider is set, fitted to
 * their bounds. Once the clusterer is set up, places closer than CLUSTER_PIXELS at the camera's
 * zoom (one grid cell) share one marker titled with their count.
 */
public class GroupMapFragment extends PandaSupportMapFragment {

    /**
     * Cell edge in map pixels; a larger value makes coarser cells and so fewer markers.
     */
    private static final double CLUSTER_PIXELS = 100;

    private GroupPlacesFragment.PlacesProvider mPlacesProvider;
    private int mZoomToBoundsPadding;
    private boolean mClustering;

    public static GroupMapFragment newInstance(int groupId) {
        GroupMapFragment fragment = new GroupMapFragment();
        Bundle args = new Bundle();
        args.putInt("groupId", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPlacesProvider(GroupPlacesFragment.PlacesProvider placesProvider) {
        mPlacesProvider = placesProvider;
    }

    public void setZoomToBoundsPadding(int padding) {
        mZoomToBoundsPadding = padding;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        refreshMapMarkers();
    }

    @Override
    public void setUpClusterer() {
        mClustering = true;
        refreshMapMarkers();
    }

    protected List<Place> getPlaces() throws SQLException {
        if (mPlacesProvider != null) return mPlacesProvider.getPlacesList();
        return getPandaDbHelper().getPlaceGroupDao().queryForId(getArguments().getInt("groupId")).getPlaces(getPandaDbHelper());
    }

    /** Does nothing until the map is ready; onMapReady draws then. */
    public void refreshMapMarkers() {
        if (mMap == null) return;
        mMap.clear();
        List<Place> places = new ArrayList<>();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        try {
            for (Place place : getPlaces()) {
                // Both coordinates must be nonzero; a zero in either counts as no position.
                if (place.latitude != 0 && place.longitude != 0) {
                    places.add(place);
                    bounds.include(new LatLng(place.latitude, place.longitude));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Returning here also keeps bounds.build() from running with no points, which it rejects.
        if (places.isEmpty()) return;
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), mZoomToBoundsPadding));

        // Web Mercator world pixels at the camera's zoom, counted in grid cells
        double scale = 256 * Math.pow(2, mMap.getCameraPosition().zoom) / CLUSTER_PIXELS;
        Map<Object, List<Place>> cells = new LinkedHashMap<>();
        for (Place place : places) {
            // Zoom is read after the camera move, so the cells match the fitted view. At zoom 10,
            // scale = 256 * 1024 / 100 = 2621.44, so longitude 0 gives x = 1310.72, which is
            // column 1310.
            double x = (place.longitude + 180) / 360 * scale;
            double y = (0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(place.latitude) / 2)) / (2 * Math.PI)) * scale;
            // With clustering, places in the same column and row share a string key; without it,
            // the place object itself is the key. The LinkedHashMap keeps cells in the order their
            // first place arrived.
            Object key = mClustering ? (int) x + "," + (int) y : place;
            if (!cells.containsKey(key)) cells.put(key, new ArrayList<Place>());
            cells.get(key).add(place);
        }
        for (List<Place> cell : cells.values()) {
            double latitude = 0, longitude = 0;
            for (Place place : cell) {
                latitude += place.latitude;
                longitude += place.longitude;
            }
            // The marker sits at the plain average of its places' coordinates. It is titled with
            // the name for a single place, or with the count otherwise.
            mMap.addMarker(new MarkerOptions().position(new LatLng(latitude / cell.size(), longitude / cell.size()))
                    .title(cell.size() == 1 ? cell.get(0).name : String.valueOf(cell.size())));
        }
    }
}
