package com.pelretec.panda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spanned;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small static helpers shared by the screens.
 */
public class PandaUtility {

    /**
     * Density folders under assets/images, from the highest.
     */
    private static final String[] DENSITIES = {"xxxhdpi", "xxhdpi", "xhdpi", "hdpi", "mdpi"};

    /**
     * The asset path of the image in the folder of the screen's density, for example
     * "images/xxhdpi/name.png", else in the first other density folder that holds it, else null.
     */
    public static String assetFilenameForCurrentDensity(Context context, String filename) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        String current = dpi > 480 ? "xxxhdpi" : dpi > 320 ? "xxhdpi" : dpi > 240 ? "xhdpi" : dpi > 160 ? "hdpi" : "mdpi";
        String[] folders = new String[DENSITIES.length + 1];
        folders[0] = current;
        System.arraycopy(DENSITIES, 0, folders, 1, DENSITIES.length);
        for (String folder : folders) {
            String path = "images/" + folder + "/" + filename;
            try {
                context.getAssets().open(path).close();
                return path;
            } catch (IOException e) {
                // not in this folder
            }
        }
        return null;
    }

    /**
     * The file name of an image address or path, lowercased: "http://host/img/Icon.PNG" gives
     * "icon.png".
     */
    public static String getFormattedImageFilename(String imageUrl) {
        return imageUrl.substring(imageUrl.lastIndexOf('/') + 1).toLowerCase();
    }

    /**
     * Writes the stream to the file, creating its folder, and closes both.
     */
    public static void copyToFile(InputStream in, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static Spanned spannedStringFromHtmlString(String html) {
        return Html.fromHtml(html);
    }

    /**
     * Starts the activity with the id as the int extra "content_autoid".
     */
    public static void openActivityWithAutoIdArgument(Context context, Class<?> activityClass, int autoId) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("content_autoid", autoId);
        context.startActivity(intent);
    }

    /**
     * "850 m" under a kilometre, else kilometres with one decimal, "2.5 km".
     */
    public static String formatDist(float metres) {
        return metres < 1000 ? (int) metres + " m" : String.format("%.1f km", metres / 1000);
    }

    /**
     * The display width in pixels, the widest image worth asking the image host for.
     */
    public static int getMaxImageWidthForCloudinary(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
