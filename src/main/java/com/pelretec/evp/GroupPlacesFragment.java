package com.pelretec.evp;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;

import com.pelretec.evp.fragments.SquarePlacesFragment;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.views.ContentWrappingGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Places grid of a group screen. The host activity is the PlacesProvider that supplies the list.
 */
public class GroupPlacesFragment extends SquarePlacesFragment {

    private PlacesProvider mPlacesProvider;

    public GroupPlacesFragment() {
    }

    public static GroupPlacesFragment newInstance() {
        return new GroupPlacesFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPlacesProvider = (PlacesProvider) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The grid sits in the group screen's scroll view, so it takes the height of all its rows.
        ((ContentWrappingGridView) mGridView).setWrapsContent(true);
        mGridView.setFocusable(false);
    }

    /**
     * Empty until the fragment is attached to its provider.
     */
    @Override
    public List<Place> queryPlaces() {
        return mPlacesProvider != null ? mPlacesProvider.getPlacesList() : new ArrayList<Place>();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    public interface PlacesProvider {
        boolean displayingPopularPlaces();
        List<Place> getPlacesList();
        Executor getImageDownloadExecutor();
    }
}
