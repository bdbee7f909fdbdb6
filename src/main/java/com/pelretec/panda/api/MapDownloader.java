package com.pelretec.panda.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a group's offline map (an MBTiles file at group.mapUrl) to group.getOfflineMapFile.
 */
public class MapDownloader {

    public interface OnMapUpdateCompleteHandler {
        void onUpdateComplete();

        void onUpdateFailed();
    }

    private final Context mContext;

    public MapDownloader(Context context, PandaDbHelper dbHelper) {
        mContext = context;
    }

    /**
     * Fetches on a background thread; the handler is called on the main thread. A missing address,
     * a response other than 200 or an I/O error fails.
     */
    public void downloadOfflineMap(final PlaceGroup group, final OnMapUpdateCompleteHandler handler) {
        final File target = group.getOfflineMapFile(mContext);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean success = false;
            try {
                success = download(group.mapUrl, target);
            } catch (IOException e) {
                e.printStackTrace();
            }
            final boolean done = success;
            mainHandler.post(() -> {
                if (done) handler.onUpdateComplete(); else handler.onUpdateFailed();
            });
        }).start();
    }

    /**
     * Writes to a temporary file that is renamed once complete, so a partial map is never read.
     */
    private static boolean download(String address, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File temp = new File(target.getPath() + ".part");
            PandaUtility.copyToFile(connection.getInputStream(), temp);
            return temp.renameTo(target);
        } finally {
            connection.disconnect();
        }
    }
}
