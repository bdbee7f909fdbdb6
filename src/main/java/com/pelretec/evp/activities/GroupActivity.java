/*
 * Shows one place group: a header with its name and an expandable HTML description, a map preview
 * and a place list. onCreate first loads the group and its places from the database. Only when at
 * least one place is found does it set up the map, commit the fragment transaction and fill the
 * header and description. The map is a Google map fragment that reads the places back through this
 * activity as its PlacesProvider. When there is no network and offline maps are configured, it is
 * instead a MapBox view, whose markers refreshMap builds and setMarker collects into mMarkers and
 * mPoints. Taps on either map open a full-screen map.
 */
package com.pelretec.evp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.evp.GroupMapActivity;
import com.pelretec.evp.GroupMapFragment;
import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.evp.MapMarkerHelper;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.views.CollapsableLinearLayout;
import com.pelretec.panda.views.ExpandableTextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.triptale.base.R;

public class GroupActivity extends PandaFragmentActivity implements MapMarkerHelper.MapMarkerInterface, PandaSupportMapFragment.MapAttachedListener, GroupPlacesFragment.PlacesProvider {

    private GroupMapFragment mMapFragment;
    protected GroupPlacesFragment mPlaceListFragment;
    private PlaceGroup mPlaceGroup;

    protected TextView mNameTextView;
    protected ExpandableTextView mDescriptionTextView;
    protected ImageButton mExpandButton;
    private List<Place> mPlaces;
    /**
     * True when getGroups returns any groups for this id, in which case the places are their
     * featured places. It switches the title to the favourites string and is reported through
     * displayingPopularPlaces.
     */
    private boolean mShowingPopularPlaces = false;
    /**
     * Whether offline maps are configured; set in setupMap and combined again with the live
     * network state in loadFullScreenMap.
     */
    private boolean useOffline;
    private MapView mMapBoxView;
    /**
     * Offline markers currently on mMapBoxView, kept so refreshMap can remove them before
     * redrawing.
     */
    private ArrayList<Marker> mMarkers = new ArrayList<>();
    /**
     * Coordinates of the offline markers: reset by refreshMap, appended only by setMarker, and
     * used for the camera bounds.
     */
    private List<LatLng> mPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_new);

        mPlaceListFragment = GroupPlacesFragment.newInstance();
        // getExtras() must be non-null, so the launching intent has to carry extras; the module id
        // is handed to the list fragment as a field.
        mPlaceListFragment.moduleId = getIntent().getExtras().getString("module");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.activity_group_listcontainer, mPlaceListFragment);


        // Places are loaded before the transaction is committed, because whether anything beyond
        // the list is set up depends on the result.
        loadPlaces();

        // With no places, or a query that failed before mPlaces was set, the transaction is never
        // committed. Neither the list nor the map is added and the header stays unset; onStart
        // copes with the missing list view.
        if (mPlaces != null && mPlaces.size() > 0) {
            setupMap(transaction);

            transaction.commit();

            boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
            int backgroundColorResourceId;
            if (lightTheme) {
                backgroundColorResourceId = R.color.light_theme_background;
            } else {
                backgroundColorResourceId = R.color.dark_theme_background;
            }
            View groupLayout = findViewById(R.id.group_layout);
            groupLayout.setBackgroundResource(backgroundColorResourceId);

            mNameTextView = (TextView) findViewById(R.id.activity_group_name);
            PandaFontHelper.setFontToTextView(this, mNameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
            if (!mShowingPopularPlaces) {
                setupToolbar(mPlaceGroup.name);
                mNameTextView.setText(mPlaceGroup.name);
            } else {
                setupToolbar(getString(R.string.tab_title_favorites));
                mNameTextView.setText(R.string.tab_title_favorites);
            }

            setupDescription();
        }

        View appBar = findViewById(R.id.appbar_layout);
        appBar.bringToFront();
    }

    private void setupMap(FragmentTransaction transaction) {
        mMapBoxView = (MapView) findViewById(R.id.activity_group_map_offline);
        View googleMapParent = findViewById(R.id.activity_group_mapcontainer);
        // The offline path needs both no network at creation time and offline maps enabled;
        // otherwise the Google map fragment is used even when offline.
        useOffline = PandaConfiguration.getInstance(this).loadsOfflineMap();
        if (!PandaUtility.isNetworkAvailable(this) && useOffline) {
            googleMapParent.setVisibility(View.GONE);
            mMapBoxView.setVisibility(View.VISIBLE);
            TileLoader tileLoader = new TileLoader();
            // Tiles load asynchronously; markers and camera are set only in the callback, after
            // the tile source is attached.
            tileLoader.loadTilesAsync(this, new TileLoader.OnTilesLoaded() {
                @Override
                public void onTileLoaded(MBTilesLayer loadedLayer) {
                    mMapBoxView.setTileSource(loadedLayer);
                    refreshMap();
                }
            });
            // The preview does not pan or zoom: every touch event except ACTION_UP is consumed
            // here, and the up event opens the full-screen map.
            mMapBoxView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        loadFullScreenMap();
                        return false;
                    }
                    return true;
                }

            });
        } else {
            mMapBoxView.setVisibility(View.GONE);
            // mMapFragment is created only on this path, so it stays null offline; refreshMap
            // relies on that to take the MapBox branch.
            mMapFragment = GroupMapFragment.newInstance(mPlaceGroup._id);
            mMapFragment.setPlacesProvider(this);
            mMapFragment.setMapFragmentAttachedListener(this);
            mMapFragment.setZoomToBoundsPadding(75);

            // Added to the caller's transaction, which onCreate commits after setupMap returns.
            transaction.add(R.id.activity_group_mapcontainer, mMapFragment);
        }
    }

    private void setupDescription() {
        final CollapsableLinearLayout expandButtonLayout = (CollapsableLinearLayout) findViewById(R.id.activity_group_expandbutton_layout);
        // The button row and the text use the same 350 ms duration, so one toggle animates both
        // together.
        expandButtonLayout.setAnimationDuration(350L);
        mExpandButton = (ImageButton) findViewById(R.id.activity_group_expandbutton);

        // The same toggle is attached to the expand button, the underlined read-more link and the
        // invisible button over the text. It hides or shows the button row and expands or
        // collapses the text.
        View.OnClickListener expandListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandButtonLayout.toggleGone();
                mDescriptionTextView.toggle();
            }
        };

        mExpandButton.setOnClickListener(expandListener);
        TextView readMoreLinkTextView = (TextView) findViewById(R.id.activity_group_readmore);

        SpannableString content = new SpannableString(getResources().getString(R.string.read_more));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        readMoreLinkTextView.setText(content);
        readMoreLinkTextView.setOnClickListener(expandListener);

        final Button invisibleTextExpandButton = (Button) findViewById(R.id.activity_group_text_expandbutton);
        invisibleTextExpandButton.setOnClickListener(expandListener);
        mDescriptionTextView = (ExpandableTextView) findViewById(R.id.activity_group_description);
        PandaFontHelper.setFontToTextView(this, mDescriptionTextView, PandaFontHelper.FontKind.REGULAR);
        mDescriptionTextView.setAnimationDuration(350L);


        // A null or empty description hides the whole description block instead.
        if (mPlaceGroup.description != null && mPlaceGroup.description.length() > 0) {
            mDescriptionTextView.setText(PandaUtility.spannedStringFromHtmlString(mPlaceGroup.description));
            // The line count is known only after layout, so the check runs on the first global
            // layout; the listener removes itself so it runs just once.
            mDescriptionTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    mDescriptionTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Example: a description laid out in 6 lines stays fully visible with no
                    // expand controls. One of 7 or more lines is cut to 4 lines and keeps the
                    // button row and the invisible button.
                    if (mDescriptionTextView.getLayout().getLineCount() < 7) {
                        // short descriptions are shown in full without expand controls
                        mDescriptionTextView.setMaxLines(1000);

                        expandButtonLayout.setVisibility(View.GONE);
                        invisibleTextExpandButton.setVisibility(View.GONE);
                    } else {
                        mDescriptionTextView.setMaxLines(4);
                    }
                }
            });
        } else {
            LinearLayout linearLayoutDescriptionMetaLayout = (LinearLayout) findViewById(R.id.activity_group_description_metalayout);
            linearLayoutDescriptionMetaLayout.setVisibility(View.GONE);
        }
    }

    private void loadPlaces() {
        try {
            // The group id comes from the inherited getAutoIdArgument and drives both the group
            // lookup and the getGroups query.
            int groupId = getAutoIdArgument();
            mPlaceGroup = getPandaDbHelper().getPlaceGroupDao().queryForId(groupId);

            List<PlaceGroup> groups = getPandaDbHelper().getPlaceGroupDao().getGroups(groupId, 0, -1);

            // If getGroups returns any groups, the screen shows the featured places of those
            // groups; otherwise it shows this group's own places.
            if (groups.size() > 0) {
                mShowingPopularPlaces = true;
                mPlaces = getPandaDbHelper().getPlaceGroupDao().getFeaturedPlaces(groups);
            } else {
                mPlaces = mPlaceGroup.getPlaces(getPandaDbHelper());
            }

            mPlaceListFragment.queryPlaces();

        } catch (SQLException ex) {
            // On SQLException the trace is printed and mPlaces keeps whatever value it had.
            // onCreate treats a still-null value as having no places.
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
        if (!lightTheme) {
            int backgroundColorResourceId = R.color.dark_theme_background;
            // The list fragment is added only when places were loaded, so it may have no view.
            if (mPlaceListFragment.getView() != null)
                mPlaceListFragment.getView().setBackgroundResource(backgroundColorResourceId);
            int backgroundColor = getResources().getColor(backgroundColorResourceId);
            int strokeColor = Color.parseColor("#000000");
            Drawable backgroundDrawable = generateShape(backgroundColor, backgroundColor, strokeColor, 1, 0f);

            View textContainer = findViewById(R.id.group_text_container);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                textContainer.setBackground(backgroundDrawable);
            } else {
                textContainer.setBackgroundDrawable(backgroundDrawable);
            }
            TextView groupName = (TextView) textContainer.findViewById(R.id.activity_group_name);
            groupName.setTextColor(Color.parseColor("#ffffff"));

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // mMapBoxView is assigned in setupMap on both map paths, so it is null only when no places
        // were loaded. User location is enabled only between onResume and onPause.
        if (mMapBoxView != null) {
            mMapBoxView.setUserLocationEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapBoxView != null) {
            mMapBoxView.setUserLocationEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // only show if group sharing and place favoriting are enabled
        if (PandaConfiguration.getInstance(this).activeSharingFeatures().contains(PandaConfiguration.PandaSharingFeatures.PandaSharingFeatureGroup) && PandaConfiguration.getInstance(this).isPlaceFavoritingEnabled()) {
            getMenuInflater().inflate(R.menu.menu_group, menu);
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_share) {
            shareGroup();
        }
        return super.onOptionsItemSelected(item);
    }

    public void shareGroup() {
        getSharingUtility().launchSharingIntent(mPlaceGroup);
    }

    private void refreshMap() {
        // The Google fragment refreshes its own markers when it exists and the network is up;
        // otherwise the offline MapBox view is redrawn here.
        if (mMapFragment != null && PandaUtility.isNetworkAvailable(this)) {
            mMapFragment.refreshMapMarkers();
        } else if (mMapBoxView != null) {
            if (mMarkers.size() > 0) {
                for (Marker marker : mMarkers) {
                    mMapBoxView.removeMarker(marker);
                }
            }

            mPoints = new ArrayList<>();

            for (Place place: mPlaces) {
                // A place with a latitude or longitude of exactly 0 is treated as having no
                // position and gets no marker.
                if (place.latitude != 0 && place.longitude != 0) {
                    MapMarkerHelper markerHelper = new MapMarkerHelper(place, this, null);
                    // The returned value is not used here; the map, mMarkers and mPoints are
                    // filled only in setMarker.
                    markerHelper.getConfiguredOfflineMapMarkerForPlace(this, getPandaDbHelper());

                }
            }

            BoundingBox bbox = BoundingBox.fromLatLngs(mPoints);

            // A single point is centred at zoom 16. Two or more points are fitted to their
            // bounding box and then zoomed out one level, for example from 14 to 13. With no
            // points the camera is left as it is.
            if (mPoints.size() == 1) {
                mMapBoxView.setCenter(bbox.getCenter());
                mMapBoxView.setZoom(16f);
            } else if (mPoints.size() > 1) {
                mMapBoxView.zoomToBoundingBox(bbox, true);
                mMapBoxView.setZoom(mMapBoxView.getZoomLevel() - 1);
            }
        }
    }

    @Override
    public void onMapAttached(GoogleMap googleMap) {
        // The Google preview is made static by turning off its location button, zoom controls,
        // gestures and info-window clicks; taps go to loadFullScreenMap instead.
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setAllGesturesEnabled(false);
        googleMap.setOnInfoWindowClickListener(null);

        final GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(com.google.android.gms.maps.model.LatLng latLng) {
                loadFullScreenMap();
            }
        };

        googleMap.setOnMapClickListener(onMapClickListener);


        // Marker taps go to the same handler with a null position. Returning true consumes the
        // event, so the default marker behaviour does not run.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                onMapClickListener.onMapClick(null);
                return true;
            }
        });

    }

    @Override
    public boolean displayingPopularPlaces() {
        return mShowingPopularPlaces;
    }

    @Override
    public List<Place> getPlacesList() {
        return mPlaces;
    }

    private void loadFullScreenMap() {
        Intent i;
        // The network is checked again at tap time, so the offline screen opens only if offline
        // maps are configured and there is no connection at that moment.
        if (!PandaUtility.isNetworkAvailable(this) && useOffline) {
            i = new Intent(this, OfflineMapActivity.class);
            i.putExtra("title", mPlaceGroup.name);
            i.putExtra("groupId", mPlaceGroup._id);
        } else {
            i = new Intent(this, GroupMapActivity.class);
            i.putExtra("content_autoid", mPlaceGroup._id);
        }
        startActivity(i);
    }

    @Override
    public Executor getImageDownloadExecutor() {
        return null;
    }

    @Override
    public void setMarker(Place place, Object marker) {
        // offline marker
        if (marker instanceof Marker) {
            mMapBoxView.addMarker((Marker) marker);
            mMarkers.add((Marker) marker);
            LatLng point = new LatLng(place.latitude, place.longitude);
            mPoints.add(point);
        }
    }
}
