// Stand-in for Google Play services' SupportMapFragment (these machines have no Play services app):
// a plain clickable view whose click reaches the map click listener with the camera centre.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap.mOnMapClickListener != null)
                    mMap.mOnMapClickListener.onMapClick(mMap.getCameraPosition().target);
            }
        });
        return view;
    }

    /** The map is handed over once the view and the activity exist. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        for (OnMapReadyCallback callback : new ArrayList<>(mPending)) callback.onMapReady(mMap);
        mPending.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) callback.onMapReady(mMap);
        else mPending.add(callback);
    }
}
