package com.pelretec.panda.blockSettings;

import android.graphics.Bitmap;

import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaImageHandler;

import org.json.JSONObject;

/**
 * Settings of a module of type "places".
 */
public class PandaPlacesBlockSettings extends PandaBlockSettings {

    public PandaPlacesBlockSettings(JSONObject settings) {
        super(settings);
    }

    /**
     * "user_location" sorts by distance from the device; null when not set.
     */
    public String getPlacesSortMode() {
        return settings.optString("placesSortMode", null);
    }

    public boolean getShowDistance() {
        return settings.optBoolean("showDistance");
    }

    /**
     * The asset image named by "groupedPlacesHeaderImage", or null.
     */
    public Bitmap groupedPlacesHeaderBitmap() {
        String image = settings.optString("groupedPlacesHeaderImage", null);
        return image == null ? null : PandaImageHandler.tryGetBitmapFromAssets(PandaApplication.getContext(), image);
    }
}
