/*
 * Abstract base for map fragments. It requests the GoogleMap asynchronously, configures it once
 * ready, hands it to an optional listener, and reports the fragment to PandaAnalytics when it
 * becomes visible. onMapReady enables the my-location layer only when fine location permission is
 * held, turns on zoom controls, notifies the listener, and installs an info window adapter that
 * shows the marker title in a padded layout. Subclasses implement setUpClusterer and can reach the
 * application's database helper and event bus.
 */
package com.pelretec.panda;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.pelretec.panda.model.PandaDbHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.squareup.otto.Bus;

import net.triptale.base.R;

public abstract class PandaSupportMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    public String moduleId;
    public String trackedViewName; // If set, overrides class name for analytics

    /**
     * Null until onMapReady runs, so code that reads it earlier gets no map.
     */
    protected GoogleMap mMap;
    private MapAttachedListener mFragmentAttachedListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getMapAsync is requested only while no map is held, and it calls back onMapReady on this
        // fragment.
        if(mMap==null)
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // The listener has to be set before the map is ready. One set afterwards is never told
        // about this map.
        if(mFragmentAttachedListener != null && mMap != null) {
            mFragmentAttachedListener.onMapAttached(mMap);
        }

        // assign our padded info window in place of the default
        mMap.setInfoWindowAdapter(new PaddedInfoWindowAdapter(getActivity()));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onFragmentBecameVisible();
        }
    }

    abstract protected void setUpClusterer();

    protected PandaDbHelper getPandaDbHelper() {
        PandaDbHelper helper = null;
        if(getActivity() != null && getActivity().getApplication() != null) {
            PandaApplication app = (PandaApplication) getActivity().getApplication();
            helper = app.getDbHelper();
        }
        return helper;
    }

    /**
     * Needs an attached activity, since unlike getPandaDbHelper it has no null check.
     */
    protected Bus getPandaDbEventBus() {
        PandaApplication app = (PandaApplication) getActivity().getApplication();
        return app.getDbEventBus();
    }

    public void setMapFragmentAttachedListener(MapAttachedListener listener) {
        mFragmentAttachedListener = listener;
    }

    public MapAttachedListener getMapFragmentAttachedListener() {
        return mFragmentAttachedListener;
    }

    public interface MapAttachedListener {
        void onMapAttached(GoogleMap map);
    }

    protected void onFragmentBecameVisible() {

        String fragmentAnalyticsName;

        if (trackedViewName != null) { // Tracked Name passed in
            fragmentAnalyticsName = trackedViewName;
        } else {
            // Example: StoreMapFragment is reported as StoreMapViewController. Unlike
            // PandaFragment, no TabActivity is told the name.
            fragmentAnalyticsName = this.getClass().getSimpleName().replace("Fragment", "ViewController");
        }

        PandaAnalytics.sendView(fragmentAnalyticsName);

    }

    /** custom infoWindow implementation using a padded contents layout */
    private class PaddedInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Inflated once in the constructor and reused for every marker, so each getInfoContents
         * call rewrites the title of the same view.
         */
        private final View contentsView;

        PaddedInfoWindowAdapter(Activity context) {
            contentsView = context.getLayoutInflater().inflate(R.layout.padded_map_info_contents, null);
        }

        // shows the marker title in the contents view
        @Override
        public View getInfoContents(Marker marker) {
            TextView tvTitle = (TextView)contentsView.findViewById(R.id.title);
            tvTitle.setText(marker.getTitle());
            return contentsView;
        }

        /**
         * Returning null keeps the default window frame and makes the map ask getInfoContents for
         * the inner view.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

}
