/*
 * Shows a grid of places that a subclass supplies through queryPlaces, drawing each cell with its
 * image, name, tags, a favorite mark and an optional distance. onCreate builds a fused-location
 * client only when fine location permission is granted and registers on the database event bus.
 * onResume reconnects the client, onStop disconnects it, and onDestroy unregisters from the bus.
 * refreshData is the one path that reloads the grid; it runs on resume, on database update events,
 * on client connection and on each location update. Distance sorting is started here on tab
 * reselection, and each location update clears the sorted flag so the next reselection sorts
 * again.
 */
package com.pelretec.evp.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.blockSettings.PandaPlacesBlockSettings;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.triptale.base.R;

/**
 * Abstract grid of places. Subclasses choose which places to show, and this class handles the
 * location client, the lifecycle and the cell binding.
 */
public abstract class SquarePlacesFragment extends PandaFragment implements PandaTabFragment, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static final String Tag = "PlacesTabFragment";

    /**
     * Holds the last list returned by queryPlaces. The adapter keeps its own list filled through
     * addAll, so reordering this list changes the grid only after it is added to the adapter
     * again.
     */
    protected List<Place> mPlaces;
    /**
     * Grid state taken in onPause. It is null when no restore is pending.
     */
    protected Parcelable state;
    protected SquarePlacesArrayAdapter mArrayAdapter;
    protected GridView mGridView;
    protected Location mLastLocation;
    protected LocationRequest mLocationRequest;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Cell size used for image requests, set by the adapter constructor. The width is in dp, and 0
     * makes getView show the no-image placeholder.
     */
    private int viewholderWidth = 0;
    private int viewholderHeight = 0;
    /**
     * Set when a distance sort succeeds and cleared by every location update, so onTabReselected
     * sorts at most once per location fix.
     */
    protected boolean isSortedByDistance = false;
    /**
     * Stays false unless permission was granted at creation and the block settings enable distance
     * display.
     */
    protected boolean showDistance = false;



    public SquarePlacesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the permission no client is built, so mGoogleApiClient stays null; onResume,
        // onStop and sortPlacesByLocationIfNeeded all check for null before using it.
        if(ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED){
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            mGoogleApiClient.connect();

            showDistance = showDistance();
        } else {
            showDistance = false;
        }

        // Paired with the unregister in onDestroy, so events reach this fragment for its whole
        // lifetime, including while it is stopped.
        getPandaDbEventBus().register(this);
    }

    /**
     * Called on every refresh. refreshData passes the result straight to the adapter's addAll and
     * keeps it in mPlaces for later sorting.
     */
    public abstract List<Place> queryPlaces();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_places, container, false);

        mGridView = (GridView) rootView.findViewById(R.id.fragment_places_gridview);
        if (mGridView != null) {
            // The adapter starts empty and gets its rows from refreshData, which onResume calls
            // after the view exists.
            mArrayAdapter = new SquarePlacesArrayAdapter(getActivity(), R.layout.staggeredgriditem_place,new ArrayList<Place>());
            mGridView.setAdapter(mArrayAdapter);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                    // The cast holds because the adapter is only ever filled from Place lists.
                    Place place = (Place) adapterView.getItemAtPosition(position);
                    PandaUtility.openActivityWithAutoIdArgument(getActivity(), ViewPlaceActivity.class, place._id);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while paused and applies any grid state
        // saved in onPause.
        refreshData();
        // Reconnects because onStop disconnects; onConnected then starts location updates and
        // refreshes again.
        if(mGoogleApiClient != null)
            mGoogleApiClient.connect();

    }

    @Override
    public void onPause() {
        // The grid state is saved on every pause and restored once, by the next refreshData.
        state = mGridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPandaDbEventBus().unregister(this);
    }

    /**
     * Replaces the adapter's content with a fresh query. It does nothing to the grid when the
     * adapter was never created, for example when the layout has no grid view.
     */
    public void refreshData() {
        mPlaces = queryPlaces();
        if (mArrayAdapter != null) {
            mArrayAdapter.clear();
            mArrayAdapter.addAll(mPlaces);
            mArrayAdapter.notifyDataSetChanged();
        }
        // Restoring after the adapter is refilled makes the saved position refer to the new rows.
        if (state != null) {
            // Restoring the views states.
            mGridView.onRestoreInstanceState(state);
            state = null;
        }
    }

    /**
     * Sorts the list in place and returns true only when four things hold: the block's sort mode
     * is "user_location", permission is granted, the client exists, and a last known location is
     * available. In every other case the list is left untouched and the method returns false.
     */
    protected boolean sortPlacesByLocationIfNeeded(List<Place> rawPlacesList) {
        String sortMode = null;
        // moduleId comes from PandaFragment. Null settings leave sortMode null, which makes the
        // method return false.
        PandaPlacesBlockSettings blockSettings = (PandaPlacesBlockSettings) PandaConfiguration
                .getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(this.moduleId);
        if (blockSettings != null)
            sortMode = blockSettings.getPlacesSortMode();
        if(ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            if (sortMode != null && sortMode.equals("user_location") && mGoogleApiClient != null) {
                // getLastLocation returns null when no fix is available yet; the sort is then
                // skipped and the stored location becomes null.
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLastLocation != null) {
                    Collections.sort(rawPlacesList, Place.getPlaceDistanceComparator(mLastLocation));
                    isSortedByDistance = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the distance flag from the block settings of this module, and returns false when there
     * are no settings.
     */
    private boolean showDistance() {
        PandaPlacesBlockSettings blockSettings = (PandaPlacesBlockSettings) PandaConfiguration
                .getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(this.moduleId);

        return blockSettings != null ? blockSettings.getShowDistance() : false;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // An empty or null list is skipped. A list already in distance order is left as it is
        // until onLocationChanged clears the flag.
        if (!isSortedByDistance) {
            if (mPlaces != null && mPlaces.size() > 0)
                if (sortPlacesByLocationIfNeeded(mPlaces)) {
                    // The adapter holds its own copy of the list, so it takes the sorted one.
                    mArrayAdapter.clear();
                    mArrayAdapter.addAll(mPlaces);
                    mArrayAdapter.notifyDataSetChanged();
                    isSortedByDistance = true;
                }
        }
    }

    /**
     * Otto calls this for each DatabaseContentUpdatedEvent posted on the bus that onCreate
     * registered with.
     */
    @Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent event) {
        refreshData();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates are requested only under the permission; the client is built only after the same
        // check, but the permission can be revoked while the fragment is alive.
        if(ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The interval is in milliseconds, so updates are asked for about every 10 seconds at
            // high accuracy.
            mLocationRequest.setInterval(10000);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

            refreshData();
        }
    }

    /**
     * Suspension is not handled; the next onResume calls connect again.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Keeps the new fix and clears the sorted flag. The reload then replaces the adapter rows with
     * queryPlaces output, so any order set by onTabReselected lasts only until this runs.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        isSortedByDistance = false;
        refreshData();
    }

    /**
     * Binds Place items to cells and reuses each cell's views through a holder stored in the
     * view's tag.
     */
    private class SquarePlacesArrayAdapter extends ArrayAdapter {

        LayoutInflater mInflater;
        private Context mContext;
        private DisplayImageOptions.Builder mBuilder;

        /**
         * The constructor sets the outer cell size. For example, a screen 1080 px wide at density
         * 3.0 is 360 dp wide, giving (360 - 34) / 2 = 163 dp for the width, while the height is
         * always 160.
         */
        SquarePlacesArrayAdapter(Context context, int resource, List<Place> places) {

            super(context, resource, places);
            mInflater = LayoutInflater.from(context);
            mContext = context;
            mBuilder = PandaImageHandler.createBuilderWithPlaceholder();

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float density = metrics.density;

            int deviceWidth = size.x;
            float deviceWidthInDP = deviceWidth / density;
            viewholderWidth = (int) ((deviceWidthInDP - 34) / 2F);
            viewholderHeight = 160;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SquarePlaceViewHolder holder;
            View view = convertView;
            PandaDbHelper dbHelper = ((PandaApplication) mContext.getApplicationContext()).getDbHelper();

            if (view == null) {
                view = mInflater.inflate(R.layout.staggeredgriditem_place, parent, false);
                holder = new SquarePlaceViewHolder(mContext, view);

                // The dark-theme colors are applied only when a cell is inflated. Recycled cells
                // keep them because the theme does not change from row to row.
                boolean isLightTheme = getResources().getBoolean(R.bool.theme_light);
                if (!isLightTheme) {
                    holder.nameTextView.setBackgroundColor(Color.parseColor("#2f2f2f"));
                    holder.nameTextView.setTextColor(Color.parseColor("#ffffff"));
                    View placeLayout = view.findViewById(R.id.staggeredgriditem_place);
                    placeLayout.setBackgroundColor(Color.parseColor("#000000"));
                }
                view.setTag(holder);

            } else
                holder = (SquarePlaceViewHolder) view.getTag();

            Place place = (Place) getItem(position);
            // getDefaultImage can throw SQLException. The name is set last inside the try, so
            // after a failure a recycled cell keeps the previous row's name and the stack trace is
            // printed.
            try {
                // The label is set or cleared on every bind, so a recycled cell never shows the
                // previous row's favorite mark.
                if (place.isFavorite)
                    holder.isFavoriteImageView.setImageResource(R.drawable.favorite_label);
                else
                    holder.isFavoriteImageView.setImageDrawable(null);

                configureTagsView(place, holder.tagsLayout);
                configureDistanceView(place, holder.distanceLayout);

                // There are three cases. With an image URL, a bundled thumbnail is used if one
                // exists, and otherwise the image is loaded by URL and cropped to the cell size
                // with "lfill". With an image that has no URL, the thumbnail URI goes to the
                // generic loader. With no image, the placeholder is shown.
                Image defaultImage = place.getDefaultImage(dbHelper);
                if (defaultImage != null) {
                    if (defaultImage.imageUrl != null) {
                        // Width is 0 only when the screen is narrower than 36 dp. For example, 35
                        // dp gives (35 - 34) / 2 = 0.5, which truncates to 0.
                        if (viewholderWidth == 0) {
                            holder.imageView.setImageResource(R.drawable.placeholder_thumb_noimg);
                        } else {
                            StringBuilder builder = new StringBuilder(defaultImage.imageUrl);
                            // The bundled thumbnail name is the URL with "_thumb" inserted before
                            // the last dot, so "x/pic.jpg" becomes "x/pic_thumb.jpg", or appended
                            // when there is no dot. A bundled drawable wins over a network load.
                            int dot = defaultImage.imageUrl.lastIndexOf(".");
                            String thumbName = builder.insert(dot >= 0 ? dot : builder.length(), "_thumb").toString();
                            Drawable image = PandaImageHandler.tryGetDrawableFromDrawables(getActivity(), thumbName);
                            if (image != null) {
                                holder.imageView.setImageDrawable(image);
                            } else {
                                PandaImageHandler.tryDisplayFromCloudinary(defaultImage.imageUrl
                                        , holder.imageView, "lfill", viewholderWidth,
                                        viewholderHeight, mBuilder, true);
                            }
                        }
                    } else {
                        PandaImageHandler.tryDisplayFromGenericLoader(defaultImage.getThumbnailUriString()
                                , holder.imageView, false);
                    }
                } else
                    holder.imageView.setImageResource(R.drawable.placeholder_thumb_noimg);

                holder.nameTextView.setText(place.name);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return view;
        }

        /**
         * The row is shown only when distance display is on and the distance is positive, so a
         * distance of 0 or less hides it.
         */
        private void configureDistanceView(Place place, LinearLayout distanceLayout) {
            if (showDistance) {
                float dist = place.getDistanceToLastLocation();
                if(dist > 0) {
                    ((TextView) distanceLayout.findViewById(R.id.listitem_place_distance_textview)).setText(PandaUtility.formatDist(dist));
                    distanceLayout.setVisibility(View.VISIBLE);
                } else
                    distanceLayout.setVisibility(View.GONE);
            } else {
                distanceLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Non-blank tags are split on commas, and each piece becomes one label. Pieces are not
         * trimmed, so "a, b" gives "a" and " b". A trailing comma adds nothing, since split drops
         * trailing empty strings. Old labels are removed first because recycled cells keep them.
         */
        private void configureTagsView(Place place, LinearLayout tagsLayout) {
            if ((place.tags != null) && (place.tags.trim().length() > 0)) {
                if (tagsLayout.getVisibility() == View.GONE) {
                    tagsLayout.setVisibility(View.VISIBLE);
                }

                tagsLayout.removeAllViews();
                String[] tags = place.tags.split(",");
                for (String tag : tags) {
                    tagsLayout.addView(createNewTagView(tag));
                }

            } else if (tagsLayout.getVisibility() == View.VISIBLE) {
                tagsLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Padding is given in pixels and the text size in sp, so the label's padding does not
         * scale with screen density.
         */
        private TextView createNewTagView(String tag){
            TextView tagTv = new TextView(mContext);
            tagTv.setPadding(10, 3, 10, 3);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tagTv.setLayoutParams(params);
            tagTv.setBackgroundColor(mContext.getResources().getColor(R.color.theme_accent_color));
            tagTv.setAlpha(0.9f);
            tagTv.setTextColor(mContext.getResources().getColor(R.color.white));
            tagTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tagTv.setText(tag);

            return tagTv;
        }

        /**
         * Caches the cell's child views, found once when the cell is inflated, so getView does not
         * search the view tree on every bind.
         */
        private class SquarePlaceViewHolder {
            ImageView imageView;
            TextView nameTextView;
            ImageView categoryImageView;
            ImageView isFavoriteImageView;
            LinearLayout tagsLayout;
            LinearLayout distanceLayout;

            private SquarePlaceViewHolder(Context context, View rootview) {
                imageView = (ImageView) rootview.findViewById(R.id.staggeredgriditem_place_placeimage);
                nameTextView = (TextView) rootview.findViewById(R.id.staggeredgriditem_place_placename);
                // The font is set once per inflated cell, and recycled cells keep it.
                PandaFontHelper.setFontToTextView(context, nameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
                categoryImageView = (ImageView) rootview.findViewById(R.id.staggeredgriditem_place_categoryimage);
                isFavoriteImageView = (ImageView) rootview.findViewById(R.id.staggeredgriditem_place_isfavoriteimage);
                tagsLayout = (LinearLayout) rootview.findViewById(R.id.listitem_tags_layout);
                distanceLayout = (LinearLayout) rootview.findViewById(R.id.lisitem_distance_layout);
            }
        }
    }
}
