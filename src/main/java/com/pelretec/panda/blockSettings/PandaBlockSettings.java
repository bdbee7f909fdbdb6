package com.pelretec.panda.blockSettings;

import org.json.JSONObject;

/**
 * The settings of one module (an entry of "modules" in settings.json).
 */
public class PandaBlockSettings {

    public JSONObject settings;

    public PandaBlockSettings(JSONObject settings) {
        this.settings = settings;
    }
}
