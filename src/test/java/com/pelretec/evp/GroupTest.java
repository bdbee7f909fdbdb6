/*
 * Robolectric tests for the group screen, the route group screen, and the download of a route's
 * offline map, all driven through intent extras and rows stored in the test database. open and
 * route start the two screens, and routeGroup stores a group with a three-point route and two
 * ordered places. names, text, tap and titles read the grid, text views and map markers, or send a
 * tap gesture to a map. The tests cover grid order, favourite icons on recycled cells, and how the
 * description collapses and expands. They also check the share chooser, and whether the map
 * preview is a fragment or an offline MapView, which depends on connectivity and
 * PandaConfiguration.offlineMaps. The TemporaryFolder rule gives the download test a served
 * directory that JUnit discards after each test.
 */
package com.pelretec.evp;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.pelretec.evp.activities.GroupActivity;
import com.pelretec.evp.activities.GroupOfflineMapActivity;
import com.pelretec.evp.activities.OfflineMapActivity;
import com.pelretec.evp.activities.RouteGroupActivity;
import com.pelretec.evp.activities.TrackRouteActivity;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;
import com.pelretec.panda.views.ExpandableTextView;

import net.triptale.base.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.FileServer;

import static android.content.Context.CONNECTIVITY_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group and route screens (jobs 12, 13), the map download (14) and an unknown route group. */
public class GroupTest extends AppTest {
    /**
     * A fresh folder is created per test; only the download test puts files in it and serves it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every GroupActivity in these tests is reached through here, always with the "favorites"
     * module extra and the group id as content_autoid.
     */
    private GroupActivity open(int id) {
        return start(GroupActivity.class, new Intent().putExtra("content_autoid", id).putExtra("module", "favorites"));
    }

    /**
     * Casts without checking, so passing a view that is not a TextView fails with
     * ClassCastException rather than an assertion.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Asks the adapter for a fresh view per position (no convertView) instead of reading the
     * grid's children, so the result does not depend on layout having run; the list is in adapter
     * order.
     */
    private static List<String> names(GroupActivity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.fragment_places_gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(text(grid.getAdapter().getView(i, null, grid).findViewById(R.id.staggeredgriditem_place_placename)));
        return names;
    }

    /**
     * A down and an up at the same point with zero timestamps form a short tap, not a drag or long
     * press; without the up event no click-style handling would complete.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * group() has already stored the group, so the mapUrl change must be written back with update.
     * Place ids are id*10 and id*10+1, so route groups 1 and 2 use places 10, 11 and 20, 21 and
     * never clash. Tower is given order 1 and Bridge order 2, so Tower is listed first. The path
     * string holds three "lat,lng" points separated by semicolons, and length 2400 is what the
     * screen shows as "2.4 km".
     */
    private PlaceGroup routeGroup(int id, String mapUrl) throws Exception {
        PlaceGroup group = group(id, "Route " + id, "<p>Along the river</p>", 0);
        group.mapUrl = mapUrl;
        db.getPlaceGroupDao().update(group);
        Route route = new Route();
        route._id = id;
        route.group = group;
        route.length = 2400;
        route.path = "59.32,18.06;59.33,18.07;59.34,18.08";
        route.strokeColor = "#ff0000";
        route.lineWidth = 5;
        db.getRouteDao().create(route);
        link(id * 10, place(id * 10, "Bridge", 59.32, 18.06, false), group, 2, false);
        link(id * 10 + 1, place(id * 10 + 1, "Tower", 59.34, 18.08, false), group, 1, false);
        return group;
    }

    /**
     * Markers reach the offline map asynchronously, so this waits until the MapView has at least
     * one itemized overlay before handing the screen back; callers can then read the map and its
     * tile provider directly.
     */
    private RouteGroupActivity route(int id) throws Exception {
        RouteGroupActivity activity = start(RouteGroupActivity.class, new Intent().putExtra("content_autoid", id));
        MapView map = (MapView) activity.findViewById(R.id.activity_group_map_offline);
        waitFor(() -> !map.getItemizedOverlays().isEmpty());
        return activity;
    }

    /**
     * Group 1 gets a ten-paragraph description so it exceeds the collapsed height, group 2 a short
     * one; place 3 is linked only to group 2, so it must not show on group 1.
     */
    @Test
    public void groupShowsNamePlacesDescriptionAndShares() throws Exception {
        StringBuilder longText = new StringBuilder("<p>First</p>");
        // Appends nine "Line i" paragraphs after "First", for ten paragraphs in all.
        for (int i = 0; i < 9; i++) longText.append("<p>Line ").append(i).append("</p>");
        PlaceGroup old = group(1, "Old town", longText.toString(), 0);
        link(1, place(1, "Church", 59.32, 18.07, true), old, 2, false);
        link(2, place(2, "Square", 59.33, 18.06, false), old, 1, false);
        link(3, place(3, "Elsewhere", 59.3, 18.0, false), group(2, "Short", "Two streets.", 0), 1, false);

        GroupActivity activity = open(1);
        assertEquals("Old town", text(activity.findViewById(R.id.activity_group_name)));
        assertEquals("Old town", text(activity.findViewById(R.id.toolbar_title)));
        // Square has order 1 and Church order 2, so Square comes first even though Church was
        // linked first.
        assertEquals("[Square, Church]", names(activity).toString());
        GridView grid = (GridView) activity.findViewById(R.id.fragment_places_gridview);
        // Position 1 is Church, the favourite, so its favourite image is set.
        View cell = grid.getAdapter().getView(1, null, grid);
        assertNotNull(((ImageView) cell.findViewById(R.id.staggeredgriditem_place_isfavoriteimage)).getDrawable());
        // The Church cell is passed back as convertView for Square; the null drawable shows the
        // adapter clears the favourite icon when a cell is reused.
        cell = grid.getAdapter().getView(0, cell, grid);
        assertNull(((ImageView) cell.findViewById(R.id.staggeredgriditem_place_isfavoriteimage)).getDrawable());
        ExpandableTextView description = (ExpandableTextView) activity.findViewById(R.id.activity_group_description);
        assertTrue(description.getText().toString().startsWith("First"));
        // Four lines is the collapsed height for a long description.
        assertEquals(4, description.getMaxLines());
        activity.findViewById(R.id.activity_group_readmore).performClick();
        // Advances the main looper 400 ms so the expand step finishes before maxLines is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Integer.MAX_VALUE, description.getMaxLines());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_group_expandbutton_layout).getVisibility());

        // Sharing goes through the options menu and must produce a chooser that wraps an
        // ACTION_SEND intent whose subject is the group name.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Old town", send.getStringExtra(Intent.EXTRA_SUBJECT));

        activity = open(2);
        description = (ExpandableTextView) activity.findViewById(R.id.activity_group_description);
        assertEquals("Two streets.", description.getText().toString().trim());
        // A short description gets a maxLines of 1000, and the read-more row stays hidden.
        assertEquals(1000, description.getMaxLines());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_group_expandbutton_layout).getVisibility());
        assertEquals("[Elsewhere]", names(activity).toString());
    }

    /**
     * City has its own place linked with the final flag set, but the screen lists only the flagged
     * places of Parks and Museums, which are created with City's id 1 as their last argument. Lawn
     * is unflagged and does not appear.
     */
    @Test
    public void subGroupsShowTheirFeaturedPlacesUnderTheFavouritesTitle() throws Exception {
        PlaceGroup city = group(1, "City", "", 0);
        link(1, place(1, "Own", 59.3, 18.0, false), city, 1, true);
        PlaceGroup parks = group(2, "Parks", "", 1);
        PlaceGroup museums = group(3, "Museums", "", 1);
        link(2, place(2, "Park", 59.31, 18.01, false), parks, 3, true);
        link(3, place(3, "Lawn", 59.32, 18.02, false), parks, 1, false);
        link(4, place(4, "Museum", 59.33, 18.03, false), museums, 2, true);

        GroupActivity activity = open(1);
        assertEquals("Favorites", text(activity.findViewById(R.id.activity_group_name)));
        assertEquals("Favorites", text(activity.findViewById(R.id.toolbar_title)));
        // Museum's order 2 sorts before Park's order 3.
        assertEquals("[Museum, Park]", names(activity).toString());
        // City's empty description hides the whole description block.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_group_description_metalayout).getVisibility());
    }

    /**
     * The test covers three setups in turn: online by default, then with no active network, then
     * still offline but with offlineMaps turned off.
     */
    @Test
    public void previewOpensTheOnlineOrOfflineFullMap() throws Exception {
        link(1, place(1, "Church", 59.32, 18.07, false), group(1, "Old town", "", 0), 1, false);
        GroupActivity activity = open(1);
        assertEquals(View.GONE, activity.findViewById(R.id.activity_group_map_offline).getVisibility());
        // Online, the preview is a GroupMapFragment in the map container, and clicking its view
        // opens the full map for the same group id.
        GroupMapFragment preview = (GroupMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_group_mapcontainer);
        preview.getView().performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("content_autoid", -1));

        // A null active network makes the app see no connection; this stays in force for the rest
        // of the test.
        shadowOf((ConnectivityManager) app.getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = open(1);
        MapView map = (MapView) activity.findViewById(R.id.activity_group_map_offline);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_group_mapcontainer).getVisibility());
        // Markers load asynchronously, so the first overlay is read only after it exists.
        waitFor(() -> !map.getItemizedOverlays().isEmpty());
        assertEquals("Church", map.getItemizedOverlays().get(0).getItem(0).getTitle());
        tap(map);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Old town", intent.getStringExtra("title"));
        assertEquals(1, intent.getIntExtra("groupId", -1));

        // With the network still off, disabling offline maps makes the screen fall back to the
        // online preview fragment.
        PandaConfiguration.getInstance(app).offlineMaps = false;
        activity = open(1);
        assertEquals(View.GONE, activity.findViewById(R.id.activity_group_map_offline).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_group_mapcontainer) instanceof GroupMapFragment);
    }

    /**
     * Reads only the last itemized overlay, where these screens put the place markers, and returns
     * the titles in overlay order.
     */
    private static String titles(MapView map) {
        ItemizedIconOverlay markers = map.getItemizedOverlays().get(map.getItemizedOverlays().size() - 1);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < markers.size(); i++) titles.add(markers.getItem(i).getTitle());
        return titles.toString();
    }

    @Test
    public void routeShowsLengthPlacesAndLineAndOpensTheMaps() throws Exception {
        // A null map URL means no download is involved.
        routeGroup(1, null);
        ActivityController<RouteGroupActivity> screen = Robolectric.buildActivity(RouteGroupActivity.class,
                new Intent(app, RouteGroupActivity.class).putExtra("content_autoid", 1)).setup();
        RouteGroupActivity activity = screen.get();
        // The stored length of 2400 is shown as "2.4 km".
        assertEquals("2.4 km", text(activity.findViewById(R.id.activity_group_distance_textview)));
        assertEquals("Route 1", text(activity.findViewById(R.id.activity_group_name)));
        MapView map = (MapView) activity.findViewById(R.id.activity_group_map_offline);
        waitFor(() -> !map.getItemizedOverlays().isEmpty());
        // Tower's order 1 puts it ahead of Bridge.
        assertEquals("[Tower, Bridge]", titles(map));
        PathOverlay line = null;
        // Keeps the last PathOverlay found; if there were none, line would stay null and the next
        // assertion would throw.
        for (Overlay overlay : map.getOverlays()) if (overlay instanceof PathOverlay) line = (PathOverlay) overlay;
        assertEquals(3, line.getNumberOfPoints());
        // "#ff0000" becomes the opaque ARGB value 0xffff0000.
        assertEquals(0xffff0000, line.getPaint().getColor());
        assertEquals(5f, line.getPaint().getStrokeWidth(), 0);

        tap(map);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupOfflineMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Route 1", intent.getStringExtra("title"));
        assertEquals(1, intent.getIntExtra("groupId", -1));
        // Pausing and resuming the screen must leave the same two markers, neither lost nor
        // duplicated.
        screen.pause().resume();
        assertEquals("[Tower, Bridge]", titles(map));
        // The track button opens route tracking for the same content id.
        activity.findViewById(R.id.activity_group_track_button).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackRouteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("content_autoid", -1));
    }

    @Test
    public void unknownRouteGroupHasNoPlaces() throws Exception {
        // Only create() runs for the unknown id 99, so the screen never reaches start or resume;
        // it has no places and no offline map view.
        RouteGroupActivity activity = Robolectric.buildActivity(RouteGroupActivity.class,
                new Intent(app, RouteGroupActivity.class).putExtra("content_autoid", 99)).create().get();
        assertTrue(activity.getPlacesList().isEmpty());
        assertNull(activity.findViewById(R.id.activity_group_map_offline));

        routeGroup(1, null);
        // Removing every place link leaves route group 1 present but empty.
        db.getPlaceGroupLinkDao().delete(db.getPlaceGroupLinkDao().queryForAll());
        // setup() runs the full lifecycle, so an empty route group must also come up without
        // places or a map view.
        ActivityController<RouteGroupActivity> known = Robolectric.buildActivity(RouteGroupActivity.class,
                new Intent(app, RouteGroupActivity.class).putExtra("content_autoid", 1)).setup();
        assertTrue(known.get().getPlacesList().isEmpty());
        assertNull(known.get().findViewById(R.id.activity_group_map_offline));
        // Pausing after the full lifecycle exercises the pause path on a screen without a map.
        known.pause();
    }

    @Test
    public void downloadAddsTheGroupsTilesOrShowsTheInactiveLabel() throws Exception {
        File root = folder.newFolder();
        // The bundled offline_map.mbtiles asset is copied into the temp folder as x.mbtiles, so
        // the local server can hand it out as a real tile file.
        try (InputStream in = app.getAssets().open("offline_map.mbtiles")) {
            Files.copy(in, new File(root, "x.mbtiles").toPath());
        }
        // Port 0 lets the server pick a free port, which is read back with getPort to build the
        // URLs.
        FileServer server = FileServer.start(root, 0);
        try {
            String host = "http://localhost:" + server.getPort();
            PlaceGroup group = routeGroup(1, host + "/x.mbtiles");
            // Group 2 points to a file that is not in the folder, so its download fails.
            routeGroup(2, host + "/missing.mbtiles");

            RouteGroupActivity activity = route(1);
            MapView map = (MapView) activity.findViewById(R.id.activity_group_map_offline);
            // Reflection reads the tile provider's internal layer list. The same list object is
            // checked again after the download, so its size shows the layer added to this map.
            List<?> layers = ReflectionHelpers.getField(map.getTileProvider(), "mTileProviderList");
            assertEquals(1, layers.size());
            View button = activity.findViewById(R.id.activity_group_download_button);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertFalse(group.mapDownloaded(app));
            button.performClick();
            // The label changes as soon as the button is clicked, before the download finishes.
            assertEquals(app.getString(R.string.downloading_map), text(button));
            // The button is hidden once the download completes, so its visibility marks the end of
            // the download.
            waitFor(() -> button.getVisibility() == View.GONE);
            assertEquals(2, layers.size());
            assertTrue(group.mapDownloaded(app));
            // A fresh screen for the downloaded group no longer offers the download.
            assertEquals(View.GONE, route(1).findViewById(R.id.activity_group_download_button).getVisibility());

            View failing = route(2).findViewById(R.id.activity_group_download_button);
            failing.performClick();
            // A failed download leaves the button visible with the inactive label.
            waitFor(() -> text(failing).equals(app.getString(R.string.button_download_inactive)));
            assertEquals(View.VISIBLE, failing.getVisibility());
            // Group 2 is read back from the database rather than reusing an in-memory copy.
            assertFalse(db.getPlaceGroupDao().queryForId(2).mapDownloaded(app));
        } finally {
            // Runs in finally so the server's port is released even when an assertion fails.
            server.stop();
        }
    }
}
