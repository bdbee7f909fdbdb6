/*
 * Shows one place group as a route screen: a header with the name and a collapsible description,
 * the route length, a button to download offline tiles, a button to track the route, an offline
 * map preview with place markers and the route line, and a list fragment of the group's places.
 * loadPlaces reads the group and its ordered places for the current section first, and the screen
 * is built only when at least one place is found; lifecycle methods check mMapBoxView for null and
 * otherwise do no screen work. All map drawing goes through refreshMapView, which clears its own
 * markers and overlays before redrawing and runs when tiles load, when a download finishes and on
 * resume once a map was drawn. onPause removes the markers and stops user location, and onResume
 * puts them back.
 */
package com.pelretec.evp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.evp.MapMarkerHelper;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.MapDownloader;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupDaoImpl;
import com.pelretec.panda.model.PlaceGroupLink;
import com.pelretec.panda.model.Route;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.triptale.base.R;

/**
 * Serves as PlacesProvider for the list fragment, which reads the places through getPlacesList,
 * and as MapMarkerInterface, whose setMarker receives markers for the map.
 */
public class RouteGroupActivity extends PandaFragmentActivity implements GroupPlacesFragment.PlacesProvider, MapMarkerHelper.MapMarkerInterface {
    /**
     * Markers currently on the map, kept so refreshMapView and onPause can remove exactly these
     * before the list is cleared.
     */
    private ArrayList<Marker> mMarkers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMarkers = new ArrayList<>();
        // Must run before the check below, since it sets mPlaceGroup and mPlaces; after a database
        // error mPlaces stays null and no screen is built.
        loadPlaces();
        // Every view, the map and the list fragment are assigned only inside this branch, and only
        // when the group has at least one place in the current section. Without them onResume and
        // onPause do no screen work.
        if (mPlaces != null && mPlaces.size() > 0) {

            setContentView(R.layout.activity_group);

            // The theme flag comes from resources, so the same code serves light and dark builds.
            boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
            int backgroundColorResourceId;
            if (lightTheme)
                backgroundColorResourceId = R.color.light_theme_background;
            else
                backgroundColorResourceId = R.color.dark_theme_background;

            View groupLayout = findViewById(R.id.group_layout);
            groupLayout.setBackgroundResource(backgroundColorResourceId);

            setupToolbar(mPlaceGroup.name);

            mScrollView = (ScrollView)findViewById(R.id.activity_group_scrollview);

            // Add the Place List Fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            mNameTextView = (TextView) findViewById(R.id.activity_group_name);
            PandaFontHelper.setFontToTextView(this, mNameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
            mNameTextView.setText(mPlaceGroup.name);

            mExpandButton = (ImageButton)this.findViewById(R.id.activity_group_expandbutton);
            // One listener is shared by the arrow button and the invisible button over the text,
            // so tapping either toggles the same expanded state.
            final View.OnClickListener expandListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setDescriptionExpanded(!RouteGroupActivity.this.getDescriptionExpanded());
                }
            };
            mExpandButton.setOnClickListener(expandListener);

            mDescriptionTextView = (TextView)findViewById(R.id.activity_group_description);
            PandaFontHelper.setFontToTextView(this, mDescriptionTextView, PandaFontHelper.FontKind.REGULAR);
            Button invisibleTextExpandButton = (Button)findViewById(R.id.activity_group_text_expandbutton);
            invisibleTextExpandButton.setOnClickListener(expandListener);

            mMapBoxView = (MapView) findViewById(R.id.activity_group_map_offline);
            Button trackRouteButton = (Button) findViewById(R.id.activity_group_track_button);
            downloadButton = (Button) findViewById(R.id.activity_group_download_button);

            LinearLayout distance = (LinearLayout) findViewById(R.id.distance_view);
            TextView distanceTv = (TextView) findViewById(R.id.activity_group_distance_textview);
            PandaFontHelper.setFontToTextView(this, distanceTv, PandaFontHelper.FontKind.REGULAR);

            mMapBoxView.setVisibility(View.VISIBLE);
            distance.setVisibility(View.VISIBLE);

            ImageView distanceIcon = (ImageView) findViewById(R.id.distance_view_icon);
            distanceIcon.setImageResource(R.drawable.icon_length);

            // Expects the group to have at least one child route; the first in the collection's
            // order gives the length shown here and the line drawn in refreshMapView.
            Route route = (Route)mPlaceGroup.childRoutes.toArray()[0];
            distanceTv.setText(route.lengthString());

            Drawable img = ContextCompat.getDrawable(this, R.drawable.icon_download);
            downloadButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            downloadButton.setVisibility(View.VISIBLE);
            // Once tiles for this group are on the device the button is hidden; onResume repeats
            // the check because a download can finish while the screen is away.
            if (mPlaceGroup.mapDownloaded(this)) {
                downloadButton.setVisibility(View.GONE);
            }

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is off while downloading, so a second tap starts no other
                    // download.
                    downloadButton.setEnabled(false);
                    downloadButton.setText(getString(R.string.downloading_map));
                    downloadMap();
                }
            });

            trackRouteButton.setVisibility(View.VISIBLE);
            trackRouteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), TrackRouteActivity.class);
                    // The tracking screen receives the group's database id under "content_autoid".
                    intent.putExtra("content_autoid", mPlaceGroup._id);
                    startActivity(intent);
                }
            });

            FrameLayout onlineMapContainer = (FrameLayout)findViewById(R.id.activity_group_mapcontainer);
            onlineMapContainer.setVisibility(View.GONE);

            // Loads the base tile layer in the background; setTileSource replaces the map's source
            // and the callback then draws markers and route for the first time.
            TileLoader tileLoader = new TileLoader();
            tileLoader.loadTilesAsync(this, new TileLoader.OnTilesLoaded() {
                @Override
                public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                    RouteGroupActivity.this.mMapBoxView.setTileSource(mbTilesLayer);
                    refreshMapView();
                }
            });

            /* only navigate to the offline map if you tap the view*/
            mMapBoxView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The return value is inverted: every event except the finger lift returns
                    // true and is swallowed, so the preview cannot be panned or zoomed, while the
                    // lift opens the full offline map and returns false.
                    boolean consume = false;
                    switch (motionEvent.getActionMasked()) {
                        case MotionEvent.ACTION_UP:
                            consume = true;
                            Intent intent = new Intent(getApplicationContext(), GroupOfflineMapActivity.class);
                            intent.putExtra("title", mPlaceGroup.name);
                            intent.putExtra("groupId", mPlaceGroup._id);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                    return !consume;
                }
            });

            mPlaceListFragment = new GroupPlacesFragment();
            // The list fragment gets the module id the launching intent carried.
            mPlaceListFragment.moduleId = getIntent().getStringExtra("moduleId");

            // The description is stored as HTML and turned into styled text; an empty or null
            // description hides its whole block.
            if (mPlaceGroup.description != null && mPlaceGroup.description.length() > 0) {
                mDescriptionTextView.setText(PandaUtility.spannedStringFromHtmlString(mPlaceGroup.description));
            } else {
                LinearLayout layout = (LinearLayout)findViewById(R.id.activity_group_description_metalayout);
                layout.setVisibility(View.GONE);
            }

            // The fragment is attached last and takes its places from getPlacesList.
            transaction.replace(R.id.activity_group_listcontainer, mPlaceListFragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to super, whose result is returned.
        if(item.getItemId() == android.R.id.home){
            finish();
        }else if (item.getItemId() == R.id.action_share) {
            shareGroup();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Color the view based on the theme.
        boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
        // Without places onCreate built no views, so there is nothing to colour.
        if (!lightTheme && mPlaceListFragment != null) {

            // Only the dark theme needs these overrides; the light theme keeps the layout's own
            // colours.
            int backgroundColorResourceId = R.color.dark_theme_background;

            mPlaceListFragment.getView().setBackgroundResource(backgroundColorResourceId);

            int backgroundColor = getResources().getColor(backgroundColorResourceId);
            int strokeColor = Color.parseColor("#000000");
            // The dark background colour is passed twice, with a black stroke colour, to build the
            // text container's background.
            Drawable backgroundDrawable = generateShape(backgroundColor, backgroundColor, strokeColor, 1, 0);
            View textContainer = findViewById(R.id.group_text_container);
            // setBackground exists from API 16; older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                textContainer.setBackground(backgroundDrawable);
            } else {
                textContainer.setBackgroundDrawable(backgroundDrawable);
            }



            TextView groupName = (TextView)textContainer.findViewById(R.id.activity_group_name);
            // White name text to stay readable on the dark background.
            groupName.setTextColor(Color.parseColor("#ffffff"));


        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null map means onCreate found no places and built no views.
        if (mMapBoxView == null)
            return;
        if (mPlaceGroup.mapDownloaded(this)) {
            downloadButton.setVisibility(View.GONE);
        }
        // User location is switched back on here and off in onPause, so it runs only while the
        // screen is in front.
        mMapBoxView.setUserLocationEnabled(true);
        // onPause took the markers off a map that was drawn, so they are put back.
        if (!mMapBoxView.getItemizedOverlays().isEmpty())
            refreshMapView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Markers are taken off the map, and the list is cleared regardless, so the next refresh
        // starts empty.
        if (mMapBoxView != null && mMarkers.size() > 0) {
            for (Marker marker : mMarkers) {
                mMapBoxView.removeMarker(marker);
            }
        }
        mMarkers.clear();
        if (mMapBoxView != null)
            mMapBoxView.setUserLocationEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share menu is inflated only when group sharing is active and place favoriting is
        // enabled; returning false shows no menu at all.
        if (PandaConfiguration.getInstance(this).activeSharingFeatures().contains(PandaConfiguration.PandaSharingFeatures.PandaSharingFeatureGroup) && PandaConfiguration.getInstance(this).isPlaceFavoritingEnabled()) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_group, menu);
            return super.onCreateOptionsMenu(menu);
        }

        return false;
    }

    // MARK: Map Methods

    private void refreshMapView() {
        // Rebuilds the whole map drawing: old markers and overlays are removed, each place is
        // turned into a marker, the markers go into one tappable overlay, the route line is added
        // and the view zooms to the route.
        if (mMapBoxView != null) {
            if (mMarkers.size() > 0) {
                for (Marker marker : mMarkers) {
                    mMapBoxView.removeMarker(marker);
                }
            }
            mMarkers.clear();
            // The overlays and route line of an earlier pass are dropped, so none is drawn twice.
            for (Overlay overlay : new ArrayList<>(mMapBoxView.getOverlays())) {
                // The loop walks a copy of the overlay list, so removing overlays from the map
                // does not disturb the iteration.
                if (overlay instanceof ItemizedIconOverlay || overlay instanceof PathOverlay)
                    mMapBoxView.removeOverlay(overlay);
            }
            for (final Place place : mPlaces) {
                try {
                    // Each place is refreshed from the database before its marker is built; the
                    // helper gets this activity, and setMarker is where a Marker is added to the
                    // map and to mMarkers.
                    getPandaDbHelper().getPlaceDao().refresh(place);
                    MapMarkerHelper markerHelper = new MapMarkerHelper(place, this,null);
                    markerHelper.getConfiguredOfflineMapMarkerForPlace(this, getPandaDbHelper());
                } catch (SQLException e) {
                    // A database error skips only that place; the remaining places still get
                    // markers.
                    e.printStackTrace();
                }
            }
            // The overlay holds the markers that setMarker has put into mMarkers by this point.
            ItemizedIconOverlay overlay = new ItemizedIconOverlay(this, mMarkers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
                @Override
                public boolean onItemSingleTapUp(int i, final Marker marker) {
                    mMapBoxView.selectMarker(marker);
                    // The tooltip's touch listener is set on each tap, so the shown tooltip always
                    // opens the place of the marker just tapped.
                    marker.getToolTip(mMapBoxView).getView().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            switch (motionEvent.getAction()) {
                                // Touching the tooltip opens the place's detail screen with its
                                // id; returning false lets the tooltip handle the touch too.
                                case MotionEvent.ACTION_DOWN:
                                    mMapBoxView.selectMarker(marker);
                                    Place p = (Place) marker.getRelatedObject();
                                    PandaUtility.openActivityWithAutoIdArgument(mMapBoxView.getContext(), ViewPlaceActivity.class, p._id);
                                    break;
                            }
                            return false;
                        }
                    });

                    // Returning true marks the single tap as handled by this overlay.
                    return true;
                }

                @Override
                public boolean onItemLongPress(int i, Marker marker) {
                    // Long presses are not handled and pass on.
                    return false;
                }
            });

            mMapBoxView.addItemizedOverlay(overlay);

            Route route = (Route) mPlaceGroup.childRoutes.toArray()[0];

            try {
                getPandaDbHelper().getRouteDao().refresh(route);
                // Colour and width of the line come from the route after it is refreshed from the
                // database.
                PathOverlay pathOverlay = new PathOverlay(route.getStrokeColor(), (float)route.lineWidth);

                /* add each point in the path to the overlay */
                for (LatLng point : route.getOfflinePathArrayLatLng()) {
                    pathOverlay.addPoint(point.getLatitude(), point.getLongitude());
                }
                mMapBoxView.addOverlay(pathOverlay);

                // The camera box is widened north and south so the line is not drawn against the
                // top and bottom edges.
                ArrayList<LatLng> routePoints = route.getOfflinePathArray();
                BoundingBox box = BoundingBox.fromLatLngs(routePoints);
                // Example: a route from latitude 47.0 to 47.1 gives a buffer of 0.03, so the box
                // spans 46.97 to 47.13.
                double latBuffer = 0.30 * (box.getLatNorth() - box.getLatSouth());
                // The factor is zero, so the east-west extent stays exactly that of the route.
                double lonBuffer = 0.00 * (box.getLonWest() - box.getLonEast());
                // Two extra corner points are appended to the route's point list and the box is
                // rebuilt from them, widening it by the buffer.
                routePoints.add(new LatLng(box.getLatSouth() - latBuffer, box.getLonEast() + lonBuffer));
                routePoints.add(new LatLng(box.getLatNorth() + latBuffer, box.getLonWest() - lonBuffer));
                box = BoundingBox.fromLatLngs(routePoints);
                mMapBoxView.zoomToBoundingBox(box, true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    // MARK: Panda methods
    private void loadPlaces() {

        // Finds the places linked to this group that also belong to the current section, ordered
        // by the link table's order column, then by the place's own order column.
        try {
            // The group id comes from getAutoIdArgument.
            int groupId = this.getAutoIdArgument();
            PlaceGroupDaoImpl groupDao = getPandaDbHelper().getPlaceGroupDao();
            // The group itself is kept for its name, description, routes and map state.
            mPlaceGroup = groupDao.queryForId(groupId);

            QueryBuilder<PlaceGroup, Integer> groupQueryBuilder = getPandaDbHelper().getPlaceGroupDao().queryBuilder();
            QueryBuilder<PlaceGroupLink, Integer> groupLinkQueryBuilder = getPandaDbHelper().getPlaceGroupLinkDao().queryBuilder();

            // we only want to get Places from the Database if they match the Group ID
            // all the Group IDs are stored in the PlaceGroupLink table (the order lives here too)
            QueryBuilder<Place, Integer> placeQueryBuilder = getPandaDbHelper().getPlaceDao().queryBuilder();
            QueryBuilder<TTSection, Integer> sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();

            // Match with a particular group
            groupQueryBuilder.where().eq("_id", groupId);

            // Set the order
            groupLinkQueryBuilder.orderBy("order", true);

            // Make sure we find a Place Group Link Model where this group's ID matches the group ID of the model
            groupLinkQueryBuilder.join(groupQueryBuilder);

            // Make sure we find a Place Model where this place's ID matches the place ID of the model
            placeQueryBuilder.join(groupLinkQueryBuilder);

            // Also need to consider the Section ID
            sectionQuery.where().eq("id", PandaDbHelper.sectionId);
            // Restricts the places to the section whose id is PandaDbHelper.sectionId.
            placeQueryBuilder.join(sectionQuery);

            // Set the order
            placeQueryBuilder.orderBy("order", true);

            // From all the ones that we've found, query
            mPlaces = placeQueryBuilder.query();
            
        } catch (SQLException e) {
            // On failure mPlaces keeps its earlier value, null on the first call, and onCreate
            // then builds no screen.
            e.printStackTrace();
        }
    }

    /**
     * The description starts collapsed.
     */
    protected boolean mDescriptionTextIsExpanded = false;
    protected TextView mDescriptionTextView;
    protected TextView mNameTextView;
    private PlaceGroup mPlaceGroup;
    protected GroupPlacesFragment mPlaceListFragment;
    /**
     * Places from loadPlaces, shared by the list fragment and the map markers.
     */
    private List<Place> mPlaces;
    protected ImageButton mExpandButton;
    protected ScrollView mScrollView;
    private Button downloadButton;
    /**
     * Switches the description between three lines and unlimited lines, mirrors the state in the
     * arrow's selected look, and scrolls back to the top so the header stays in view.
     */
    protected void setDescriptionExpanded(boolean expanded)
    {
        mDescriptionTextIsExpanded = expanded;
        mExpandButton.setSelected(expanded);
        mDescriptionTextView.setMaxLines(expanded ? Integer.MAX_VALUE : 3);
        mDescriptionTextView.invalidate();
        mScrollView.smoothScrollTo(0, 0);
    }
    protected boolean getDescriptionExpanded()
    {
        return mDescriptionTextIsExpanded;
    }

    public void shareGroup() {
        // The sharing utility receives the whole group to build its share intent.
        getSharingUtility().launchSharingIntent(mPlaceGroup);
    }

    /**
     * Tells the list fragment these are the group's own places, not popular places.
     */
    public boolean displayingPopularPlaces() { return false; }
    public List<Place> getPlacesList() { return mPlaces; }

    /* Map fields */
    private MapView mMapBoxView;

    /**
     * Downloads the offline map for this group; on success the new tiles are loaded and drawn, and
     * on failure the button is made usable again.
     */
    public void downloadMap(){
        MapDownloader downloader = new MapDownloader(this, getPandaDbHelper());
        downloader.downloadOfflineMap(mPlaceGroup, new MapDownloader.OnMapUpdateCompleteHandler() {

            @Override
            public void onUpdateComplete() {
                TileLoader tileLoader = new TileLoader();
                tileLoader.loadTilesAsync(getApplicationContext(), mPlaceGroup, new TileLoader.OnTilesLoaded() {

                    @Override
                    public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                        // addTileSource adds the downloaded layer to the map's sources, whereas
                        // onCreate used setTileSource, and the redraw then puts markers and route
                        // back on top.
                        mMapBoxView.addTileSource(mbTilesLayer);
                        refreshMapView();
                        downloadButton.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onUpdateFailed() {
                // Re-enables the button that was disabled on tap and restores its text, so the
                // user can retry.
                downloadButton.setEnabled(true);
                downloadButton.setText(getString(R.string.button_download_inactive));
            }
        });
    }

    @Override
    public void setMarker(Place p, Object marker) {
        // Objects that are not Marker are ignored; a Marker is put on the map and tracked in
        // mMarkers so later refreshes and onPause can remove it.
        if(marker instanceof Marker) {
            mMapBoxView.addMarker((Marker) marker);
            mMarkers.add((Marker) marker);
        }

    }

    @Override
    public Executor getImageDownloadExecutor() {
        return null;
    }

}
