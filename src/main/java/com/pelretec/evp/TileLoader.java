package com.pelretec.evp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.PlaceGroup;

import java.io.File;
import java.io.IOException;

/**
 * Opens MBTiles maps on a background thread and hands the layer over on the main thread.
 */
public class TileLoader {

    /** The app's own map: the asset offline_map.mbtiles, copied once to app storage. */
    public void loadTilesAsync(Context context, OnTilesLoaded listener) {
        load(new File(context.getFilesDir(), "maps/offline_map.mbtiles"), context, listener);
    }

    /** The group's downloaded map. */
    public void loadTilesAsync(Context context, PlaceGroup group, OnTilesLoaded listener) {
        load(group.getOfflineMapFile(context), null, listener);
    }

    private void load(File file, Context assetContext, OnTilesLoaded listener) {
        new Thread(() -> {
            if (assetContext != null && !file.exists()) {
                try {
                    PandaUtility.copyToFile(assetContext.getAssets().open("offline_map.mbtiles"), file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            MBTilesLayer layer = new MBTilesLayer(file);
            new Handler(Looper.getMainLooper()).post(() -> listener.onTileLoaded(layer));
        }).start();
    }

    public interface OnTilesLoaded {
        void onTileLoaded(MBTilesLayer mbTilesLayer);
    }
}
