/*
 * Shows all active places on one of two maps: an online map in a child OnlineMapFragment, or an
 * offline Mapbox MapView backed by MBTiles tiles. The choice depends on network state and
 * configuration and is made again at each resume. toggleMap swaps visibility and reports whether
 * the shown map changed, and only then is the data reloaded and drawn again; database update
 * events from the event bus also trigger a reload. For the offline map, MapMarkerHelper calls back
 * into setMarker, which fills mMarkers and mPoints before the zoom and overlay are set. The online
 * map reads mMapPlaces through the PlacesProvider methods.
 */
package com.pelretec.evp.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.evp.MapMarkerHelper;
import com.pelretec.evp.TileLoader;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Place;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.triptale.base.R;

/*
 * If the offline map is disabled - then directly load the online map
 *
 * When there is connectivity - load online map. When offline switch to offline map (if enabled)
 */
public class MapFragment extends PandaFragment
        implements PandaTabFragment, GroupPlacesFragment.PlacesProvider, OnMapReadyCallback,
        MapMarkerHelper.MapMarkerInterface {

    /**
     * User location on this view is turned on in onResume and off in onPause.
     */
    private MapView mOfflineMapView;
    private OnlineMapFragment mOnlineMapFragment;
    private View mOnlineMapView;
    /**
     * Read from configuration in onCreateView; the offline map is used only when this is set and
     * there is no network.
     */
    private boolean useOfflineMap = false;
    /**
     * Set once the tiles finish loading, so tiles are loaded only once per fragment instance.
     */
    private boolean offlineMapLoaded = false;
    /**
     * Markers now on the offline map, kept so they can be removed in onPause and before each
     * redraw.
     */
    private ArrayList<Marker> mMarkers = new ArrayList<>();
    /**
     * Coordinates of the markers added during one offline refresh, used to build the bounding box;
     * a new list is made at each refresh.
     */
    private List<LatLng> mPoints;

    /**
     * The last query result; it is replaced with an empty list when the database query fails.
     */
    private List<Place> mMapPlaces = new ArrayList<>();
    private boolean mapWasSwitched = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        trackedViewName = getActivity().getString(R.string.tab_title_map);

        // Registered here and unregistered in onDestroy; databaseContentUpdated receives events
        // through it.
        getPandaDbEventBus().register(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Requested only when clustering is on; see initializeOnlineMapFragment.
        mOnlineMapFragment.setUpClusterer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        mOfflineMapView = (MapView) view.findViewById(R.id.map_view_offline);
        mOnlineMapView = view.findViewById(R.id.map_view_online);

        useOfflineMap = PandaConfiguration.getInstance(getActivity()).loadsOfflineMap();

        // Both maps start hidden, so the first toggleMap in onResume always finds one GONE and
        // returns true, which loads the data.
        mOnlineMapView.setVisibility(View.GONE);
        mOfflineMapView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mOfflineMapView.setUserLocationEnabled(true);
        initializeOnlineMapFragment();

        // On returning to the map already shown, nothing is reloaded; data changes made in the
        // meantime arrive through the event bus.
        mapWasSwitched = toggleMap();
        if (mapWasSwitched){
            refreshData();
        }
    }

    private void initializeOnlineMapFragment( ) {
        FragmentManager fm = getChildFragmentManager();
        // Looks the child up by tag, so a fragment restored by the FragmentManager is reused
        // instead of a second one being added.
        mOnlineMapFragment = (OnlineMapFragment) fm.findFragmentByTag("onlineMapFrag" + MapFragment.class.getName());
        if (mOnlineMapFragment == null) { // only add when it doesn't exist yet
            mOnlineMapFragment = new OnlineMapFragment();
            mOnlineMapFragment.setPlacesProvider(this);
            // The padding value 75 is passed to the online map for zooming to bounds.
            mOnlineMapFragment.setZoomToBoundsPadding(75);
            // Clustering needs the map, so onMapReady is requested only when clustering is on.
            if (mOnlineMapFragment.getUseClustering()) mOnlineMapFragment.getMapAsync(this);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.map_view_online, mOnlineMapFragment, "onlineMapFrag" + MapFragment.class.getName()).commit();
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    private boolean toggleMap() {
        // Offline only when there is no network and the offline map is configured; in every other
        // case the online map is shown.
        if (!PandaUtility.isNetworkAvailable(getActivity()) && useOfflineMap) {
            if (mOfflineMapView.getVisibility() == View.GONE) {
                mOnlineMapView.setVisibility(View.GONE);
                mOfflineMapView.setVisibility(View.VISIBLE);
                // Tile loading is asynchronous, and the tile source is set on the offline view
                // only when the callback runs.
                if (!offlineMapLoaded) {
                    TileLoader tileloader = new TileLoader();
                    tileloader.loadTilesAsync(getActivity(), new TileLoader.OnTilesLoaded() {
                        @Override
                        public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                            mOfflineMapView.setTileSource(mbTilesLayer);
                            offlineMapLoaded = true;
                        }
                    });
                }

                // true means the visible map changed; staying on the map already visible returns
                // false.
                return true;
            }

        } else {
            if (mOnlineMapView.getVisibility() == View.GONE) {
                mOfflineMapView.setVisibility(View.GONE);
                mOnlineMapView.setVisibility(View.VISIBLE);
                return true;
            }
        }

        return false;
    }

    public void refreshData() {
        reloadPlaces();
        refreshMap();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Markers are removed while paused and rebuilt at the next refresh.
        if (mOfflineMapView != null && mMarkers.size() > 0) {
            for (Marker marker : mMarkers) {
                mOfflineMapView.removeMarker(marker);
            }
        }

        mMarkers.clear();
        mOfflineMapView.setUserLocationEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPandaDbEventBus().unregister(this);
        // Detaches the offline map's tile provider when the fragment is destroyed.
        mOfflineMapView.getTileProvider().detach();
    }

    //***************************** update user markers ***********************************//
    // Load the list of places for the map

    public void reloadPlaces() {
        try {
            mMapPlaces = getPandaDbHelper().getPlaceDao().queryForAllActive();
        } catch (SQLException e) {
            e.printStackTrace();
            mMapPlaces = new ArrayList<>();
        }
    }

    // Refresh the map with the loaded places
    protected void refreshMap() {
        // Uses the same condition as toggleMap, so the map that gets refreshed is the one shown.
        if (!PandaUtility.isNetworkAvailable(getActivity()) && useOfflineMap) {
            refreshOfflineMap();
        } else {
            if (mOnlineMapFragment != null) {
                mOnlineMapFragment.refresh();
            }
        }
    }

    private void refreshOfflineMap() {
        if (mOfflineMapView != null) {
            // Fixed starting zoom and center, which remain in place when no place has coordinates.
            mOfflineMapView.setZoom(15.0f);
            mOfflineMapView.setCenter(new LatLng(56.0000, 12.0000));

            if (mMarkers.size() > 0) {
                for (Marker marker : mMarkers) {
                    mOfflineMapView.removeMarker(marker);
                }
            }
            mMarkers.clear();
            mPoints = new ArrayList<>();

            for (Place place : mMapPlaces) {
                // A latitude or longitude of exactly 0 counts as no location, and that place is
                // skipped.
                if (place.latitude != 0 && place.longitude != 0) {
                    // The helper hands the configured marker back through setMarker on this
                    // fragment.
                    MapMarkerHelper markerHelper = new MapMarkerHelper(place, this, null);
                    markerHelper.getConfiguredOfflineMapMarkerForPlace(getActivity(), getPandaDbHelper());
                }
            }

            BoundingBox box = BoundingBox.fromLatLngs(mPoints);
            // One point centers at zoom 16; several points fit the box and then zoom out one
            // level; with none, the defaults above stay.
            if (mPoints.size() == 1) {
                mOfflineMapView.setCenter(box.getCenter());
                mOfflineMapView.setZoom(16.0f);
            } else if (mPoints.size() > 1) {
                mOfflineMapView.zoomToBoundingBox(box, true);
                mOfflineMapView.setZoom(mOfflineMapView.getZoomLevel() - 1);
            }

            // Drops the first itemized overlay before adding a new one, so overlays do not pile up
            // across refreshes. With no marker there may be none to drop.
            if (!mOfflineMapView.getItemizedOverlays().isEmpty())
                mOfflineMapView.removeOverlay(mOfflineMapView.getItemizedOverlays().get(0));
            ItemizedIconOverlay overlay = new ItemizedIconOverlay(getActivity(), mMarkers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {

                @Override
                public boolean onItemSingleTapUp(int i, final Marker marker) {

                    // Selecting the marker shows its tooltip; touching that tooltip opens
                    // ViewPlaceActivity for the marker's place.
                    mOfflineMapView.selectMarker(marker);
                    marker.getToolTip(mOfflineMapView).getView().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                mOfflineMapView.selectMarker(marker);
                                // The cast requires the marker's related object to be a Place.
                                Place p = (Place) marker.getRelatedObject();
                                PandaUtility.openActivityWithAutoIdArgument(mOfflineMapView.getContext(), ViewPlaceActivity.class, p._id);
                            }

                            // Returning false lets the touch go on to other handlers.
                            return false;
                        }
                    });

                    // true consumes the tap.
                    return true;
                }

                @Override
                public boolean onItemLongPress(int i, Marker marker) {
                    return false;
                }
            });

            mOfflineMapView.addItemizedOverlay(overlay);

        }
    }

    @Subscribe
    public void databaseContentUpdated(DatabaseContentUpdatedEvent eventContentUpdated) {
        // Skipped while detached, because reloading needs the activity.
        if (getActivity() != null) {
            refreshData();
        }
    }

    //*****************Places provider*******************
    @Override
    public boolean displayingPopularPlaces() {
        // Places shown here are all active places, not popular ones.
        return false;
    }

    @Override
    public List<Place> getPlacesList() {
        // Returns the list from the last reloadPlaces call.
        return mMapPlaces;
    }

    @Override
    public Executor getImageDownloadExecutor() {
        // No executor is given, so null is returned.
        return null;
    }

    //********************Update Markers**********************
    @Override
    public void setMarker(Place place, Object configuredMarker) {
        // Adds the marker to the map, to mMarkers for later removal, and to mPoints for the
        // bounds.
        if (configuredMarker instanceof Marker) {
            // Any configured object that is not a Marker is ignored.
            mOfflineMapView.addMarker((Marker) configuredMarker);
            mMarkers.add((Marker) configuredMarker);
            LatLng point = new LatLng(place.latitude, place.longitude);
            mPoints.add(point);
        }
    }
}
