package com.pelretec.panda;

import android.content.Context;

import com.pelretec.panda.blockSettings.PandaBlockSettings;
import com.pelretec.panda.blockSettings.PandaPlacesBlockSettings;
import com.pelretec.panda.model.PandaDbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Scanner;
import java.util.Set;

/**
 * The app's settings, read from the asset settings.json. One instance per application; the
 * fields are public so that they can be changed at run time (tests do).
 */
public class PandaConfiguration {

    public enum PandaSharingFeatures {
        PandaSharingFeatureGroup
    }

    private static PandaConfiguration mInstance;
    private final Context mContext;

    public boolean placeFavoriting, offlineMaps, useClustering;
    public String eventsTimezone, imageHost;
    public Set<PandaSharingFeatures> sharingFeatures = EnumSet.noneOf(PandaSharingFeatures.class);
    public ModuleConfiguration moduleConfiguration;

    /**
     * Made again when the application context differs from the one the instance was read with.
     */
    public static synchronized PandaConfiguration getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new PandaConfiguration(appContext);
        }
        return mInstance;
    }

    /**
     * Also sets the current section, PandaDbHelper.sectionId.
     */
    private PandaConfiguration(Context context) {
        mContext = context;
        try (InputStream in = context.getAssets().open("settings.json")) {
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            PandaDbHelper.sectionId = json.getInt("sectionId");
            JSONArray features = json.getJSONArray("sharingFeatures");
            for (int i = 0; i < features.length(); i++) {
                if (features.getString(i).equals("group")) {
                    sharingFeatures.add(PandaSharingFeatures.PandaSharingFeatureGroup);
                }
            }
            placeFavoriting = json.getBoolean("placeFavoriting");
            offlineMaps = json.getBoolean("offlineMaps");
            useClustering = json.getBoolean("useClustering");
            eventsTimezone = json.getString("eventsTimezone");
            imageHost = json.getString("imageHost");
            moduleConfiguration = new ModuleConfiguration(json.getJSONObject("modules"));
        } catch (IOException | JSONException e) {
            throw new RuntimeException("settings.json", e);
        }
    }

    public Set<PandaSharingFeatures> activeSharingFeatures() {
        return sharingFeatures;
    }

    public boolean isPlaceFavoritingEnabled() {
        return placeFavoriting;
    }

    public boolean loadsOfflineMap() {
        return offlineMaps;
    }

    public String timezoneForEvents() {
        return eventsTimezone;
    }

    public boolean getUseClustering() {
        return useClustering;
    }

    /**
     * The "modules" object of the settings, keyed by module id.
     */
    public static class ModuleConfiguration {

        public JSONObject modules;

        public ModuleConfiguration(JSONObject modules) {
            this.modules = modules;
        }

        /**
         * A PandaPlacesBlockSettings for a module of type "places"; null for a null or unknown id.
         */
        public PandaBlockSettings blockSettingsForModuleId(String moduleId) {
            JSONObject settings = modules.optJSONObject(moduleId);
            if (settings == null) {
                return null;
            }
            return settings.optString("type").equals("places") ? new PandaPlacesBlockSettings(settings) : new PandaBlockSettings(settings);
        }
    }
}
