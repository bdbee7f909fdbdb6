package com.pelretec.evp.fragments;

import com.pelretec.evp.GroupMapFragment;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;

/**
 * The map tab's online map: the places provider's places, clustered once setUpClusterer is called
 * (MapFragment calls it when the settings turn clustering on).
 */
public class OnlineMapFragment extends GroupMapFragment {

    /** Asked before the fragment is attached, so the application's context is used. */
    public boolean getUseClustering() {
        return PandaConfiguration.getInstance(PandaApplication.getContext()).getUseClustering();
    }

    public void refresh() {
        refreshMapMarkers();
    }
}
