package com.pelretec.evp.activities;

import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.model.Route;

/**
 * Full-screen offline map of a group's places and route, on the group's downloaded map when there
 * is one, else on the app's.
 */
public class GroupOfflineMapActivity extends OfflineMapActivity {

    @Override
    protected void loadTiles() {
        if (mPlaceGroup.mapDownloaded(this)) {
            new TileLoader().loadTilesAsync(this, mPlaceGroup, this);
        } else {
            super.loadTiles();
        }
    }

    @Override
    public void onTileLoaded(MBTilesLayer mbTilesLayer) {
        Route route = (Route) mPlaceGroup.childRoutes.toArray()[0];
        PathOverlay pathOverlay = new PathOverlay(route.getStrokeColor(), (float) route.lineWidth);
        pathOverlay.addPoints(route.getOfflinePathArray());
        mMapView.addOverlay(pathOverlay);
        mPoints.addAll(route.getOfflinePathArray());
        super.onTileLoaded(mbTilesLayer);
    }
}
