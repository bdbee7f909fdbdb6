package com.pelretec.evp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.pelretec.panda.model.PlaceGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
                    file.getParentFile().mkdirs();
                    InputStream in = assetContext.getAssets().open("offline_map.mbtiles");
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    out.close();
                    in.close();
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
