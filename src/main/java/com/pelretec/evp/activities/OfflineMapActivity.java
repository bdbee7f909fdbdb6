/*
 * Mapbox offline map screen. onCreate adds a MapView to map_container, loads the group from
 * getGroupId and calls loadTiles; the tiles arrive on the main thread through onTileLoaded. There
 * the tile source is set and each positioned place becomes a marker via MapMarkerHelper, whose
 * synchronous setMarker call adds the marker and records its point in mPoints. Only after that
 * loop is the view fitted, so subclasses can add points before calling super.onTileLoaded.
 */
package com.pelretec.evp.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.pelretec.evp.MapMarkerHelper;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import net.triptale.base.R;

/**
 * Full-screen offline map of a group's places (extra "groupId") on the app's tiles. Touching a
 * marker's tooltip opens the place. Base of the other offline map screens.
 */
public class OfflineMapActivity extends PandaFragmentActivity implements MapMarkerHelper.MapMarkerInterface, TileLoader.OnTilesLoaded {

    protected MapView mMapView;
    protected PlaceGroup mPlaceGroup;
    /** What the map is fitted to once the tiles are loaded. */
    protected ArrayList<LatLng> mPoints = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mMapView = new MapView(this);
        ((ViewGroup) findViewById(R.id.map_container)).addView(mMapView);
        try {
            mPlaceGroup = getPandaDbHelper().getPlaceGroupDao().queryForId(getGroupId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        setupToolbar(mPlaceGroup.name);
        loadTiles();
    }

    protected int getGroupId() {
        // Defaults to -1 when the extra is absent.
        return getIntent().getIntExtra("groupId", -1);
    }

    protected void loadTiles() {
        new TileLoader().loadTilesAsync(this, this);
    }

    @Override
    public void onTileLoaded(MBTilesLayer mbTilesLayer) {
        mMapView.setTileSource(mbTilesLayer);
        try {
            for (Place place : mPlaceGroup.getPlaces(getPandaDbHelper())) {
                if (place.latitude != 0 && place.longitude != 0) {
                    // setMarker runs inside this call, so mPoints is complete once the loop ends.
                    new MapMarkerHelper(place, this, null).getConfiguredOfflineMapMarkerForPlace(this, getPandaDbHelper());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A single point has no extent to fit, so the map is centred on it at zoom 16; with no
        // points the view is left alone.
        if (mPoints.size() == 1) {
            mMapView.setCenter(mPoints.get(0));
            mMapView.setZoom(16f);
        } else if (mPoints.size() > 1) {
            mMapView.zoomToBoundingBox(BoundingBox.fromLatLngs(mPoints), true);
        }
    }

    @Override
    public void setMarker(final Place place, Object marker) {
        mMapView.addMarker((Marker) marker);
        mPoints.add(((Marker) marker).getPoint());
        ((Marker) marker).getToolTip(mMapView).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                PandaUtility.openActivityWithAutoIdArgument(this, ViewPlaceActivity.class, place._id);
            }
            // Not consuming the touch lets the map keep handling it.
            return false;
        });
    }

    @Override
    public Executor getImageDownloadExecutor() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the tile provider once the activity is destroyed.
        mMapView.getTileProvider().detach();
    }
}
