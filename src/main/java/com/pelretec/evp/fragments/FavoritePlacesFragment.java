/*
 * Shows the places marked favorite in the current section as a grid, built on
 * SquarePlacesFragment, or an empty-state layout when there are none. onCreateView runs the query
 * and records which of the two views it returned. In onResume, inside a TabActivity, it asks the
 * activity to rebuild its tabs when that choice no longer fits mPlaces. Once the location client
 * connects with fine-location permission, it requests high-accuracy updates, stores each fix in
 * mLastLocation and refreshes the data.
 */
package com.pelretec.evp.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceDaoImpl;
import com.pelretec.panda.model.TTSection;
import com.pelretec.panda.views.ContentWrappingGridView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.triptale.base.R;

public class FavoritePlacesFragment extends SquarePlacesFragment {

    private boolean showingEmptyScreen;

    /**
     * Sets the module id to "favorites" on the new instance.
     */
    public static FavoritePlacesFragment newInstance() {
        FavoritePlacesFragment fragment = new FavoritePlacesFragment();
        fragment.moduleId = "favorites";
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is still created, and is then discarded for the empty layout, inflated
        // without a parent, when the query returns no places.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mPlaces = queryPlaces();
        if (mPlaces.size() == 0) {
            showingEmptyScreen = true;
            view = inflater.inflate(R.layout.favorite_empty_view, null, false);
        } else {
            showingEmptyScreen = false;
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Let's wrap content instead of filling parent by height
        if (mPlaces.size() > 0) {
            ((ContentWrappingGridView) mGridView).setWrapsContent(true);
            // This runs only when places exist, because otherwise the empty layout replaced the
            // grid; the cast needs mGridView to be a ContentWrappingGridView.
            mGridView.setFocusable(false);
        }

        trackedViewName = getActivity().getString(R.string.tab_title_favorites);
    }

    @Override
    public void onResume() {
        super.onResume();
        // FavoritePlacesActivity has no tabs; there the list follows the favourites by itself.
        if (!(getActivity() instanceof TabActivity))
            return;

        // The shown view (empty or list) no longer matches the favorites, so rebuild the tabs
        if ( (  mPlaces.size() > 0 && showingEmptyScreen) || (  mPlaces.size() == 0 && !showingEmptyScreen) ) {
            // mPlaces holds the last query result: one favorite added while the empty screen shows
            // gives size 1 with showingEmptyScreen true, so the tabs are rebuilt.
            TabActivity activity = (TabActivity)getActivity();
            activity.refreshTabs();
        }
    }

    @Override
    public List<Place> queryPlaces() {
        // Starts empty, so a missing db helper or a failed query yields an empty list rather than
        // null.
        List<Place> tempPlaces = new ArrayList<>();

        PandaDbHelper dbHelper = getPandaDbHelper();
        if (dbHelper != null){
            try {
                PlaceDaoImpl placesDao = dbHelper.getPlaceDao();

                QueryBuilder<Place, Integer> queryBuilder = placesDao.queryBuilder();
                // Favorite places are joined to the section whose id is PandaDbHelper.sectionId,
                // so favorites of other sections are left out.
                queryBuilder.where().eq("isFavorite", true);

                QueryBuilder<TTSection, Integer> sectionQb = getPandaDbHelper().getSectionDao().queryBuilder();
                sectionQb.where().eq("id", PandaDbHelper.sectionId);
                queryBuilder.join(sectionQb);

                tempPlaces = placesDao.query(queryBuilder.prepare());
                sortPlacesByLocationIfNeeded(tempPlaces);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return tempPlaces;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without fine-location permission, no updates are requested and no refresh happens here.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The interval is in milliseconds, so an update is asked for about once per second.
            mLocationRequest.setInterval(1000);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            refreshData();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the fix; the list is not sorted again here.
        mLastLocation = location;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspension logs the same message as a failure.
        Log.i("PlacesTabFragment", "GoogleApiClient connection has failed");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("PlacesTabFragment", "GoogleApiClient connection has failed");
    }
}
