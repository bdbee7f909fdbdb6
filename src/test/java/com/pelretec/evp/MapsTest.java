/*
 * Tests the main activity's map tab and the full-screen map screens. Online, the tab uses a Google
 * map whose marker titles are read through a getMapAsync callback. With no active network, it uses
 * a Mapbox MapView with shipped MBTiles tiles, and the tests check its centre, zoom and markers.
 * Database changes reach the maps through DatabaseContentUpdatedEvent posted on the app's bus. The
 * full-screen tests cover a group's places, favourites, a route line and tracking of the user's
 * location. Marker tooltips open ViewPlaceActivity, and the helpers at the end find the maps,
 * flatten markers and check that intent.
 */
package com.pelretec.evp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.pelretec.evp.activities.GroupOfflineMapActivity;
import com.pelretec.evp.activities.OfflineMapActivity;
import com.pelretec.evp.activities.TrackRouteActivity;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.evp.fragments.MapFragment;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;

import net.triptale.base.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map tab, online and offline, and the full-screen map screens (jobs 8, 9, 15). */
public class MapsTest extends AppTest {

    @Test
    public void onlineMapTabMarksActivePlacesClustersNearbyOnesAndFollowsDbUpdates() throws Exception {
        // A and B lie a few metres apart, so they can be clustered; C is far away.
        place(1, "A", 55.6050, 13.0038, false);
        place(2, "B", 55.6052, 13.0040, false);
        place(3, "C", 59.33, 18.06, false);
        Place closed = place(4, "Closed", 57.0, 15.0, false);
        // An inactive place is stored but must get no marker.
        closed.active = false;
        db.getPlaceDao().update(closed);
        GoogleMap map = online(mapTab());
        assertEquals("[A, B, C]", titles(map));

        place(5, "D", 57.7, 11.97, false);
        // Posting the update event makes the open map reload its markers from the database.
        app.getDbEventBus().post(new DatabaseContentUpdatedEvent());
        assertEquals("[A, B, C, D]", titles(map));

        // With clustering on, a freshly opened tab merges A and B into one marker titled "2";
        // sorting puts it before C and D.
        PandaConfiguration.getInstance(app).useClustering = true;
        assertEquals("[2, C, D]", titles(online(mapTab())));
    }

    @Test
    public void offlineMapTabShowsShippedTilesAndPlaceMarkersWhoseTooltipOpensThePlace() throws Exception {
        // No active network switches the tab to the offline MapView.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        place(1, "A", 55.60, 13.00, false);
        Place b = place(2, "B", 55.70, 13.20, false);
        // A place at 0,0 counts as having no location and gets no marker, hence two markers.
        place(3, "Nowhere", 0, 0, false);
        MainActivity activity = mapTab();
        MapView map = (MapView) activity.findViewById(R.id.map_view_offline);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.map_view_online).getVisibility());
        waitFor(() -> map.getTileProvider().getTileSource() instanceof MBTilesLayer);
        assertEquals("offline_map", ((MBTilesLayer) map.getTileProvider().getTileSource()).getName());
        List<Marker> markers = markers(map);
        assertEquals(2, markers.size());
        // The map centres on the middle of the two markers: (55.60 + 55.70) / 2 = 55.65 and (13.00
        // + 13.20) / 2 = 13.10; the visible span must cover their 0.2 degree longitude gap.
        assertEquals(55.65, map.getCenter().getLatitude(), 1e-3);
        assertEquals(13.10, map.getCenter().getLongitude(), 1e-3);
        assertTrue(map.getBoundingBox().getLongitudeSpan() > 0.199);

        Marker a = find(markers, "A");
        ItemizedIconOverlay overlay = map.getItemizedOverlays().get(0);
        // Drawing once sets up the projection, so toPixels returns screen coordinates for the
        // marker.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        PointF p = map.getProjection().toPixels(a.getPoint(), null);
        // The tap lands 5 pixels above the marker's point, inside its icon, and opens the tooltip.
        assertTrue(overlay.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 5, 0), map));
        assertOpensPlace(activity, a, map, 1);

        // After B is deleted and the update is posted, the map recentres on A alone at zoom 16.
        db.getPlaceDao().delete(b);
        app.getDbEventBus().post(new DatabaseContentUpdatedEvent());
        markers = markers(map);
        assertEquals(1, markers.size());
        assertEquals(55.60, map.getCenter().getLatitude(), 1e-3);
        assertEquals(13.00, map.getCenter().getLongitude(), 1e-3);
        assertEquals(16f, map.getZoomLevel(), 0.01);
    }

    @Test
    public void offlineMapTabWithNoPlacedPlaceShowsTheDefaultCentreAndNoMarker() throws Exception {
        // Offline again, but the only place is at 0,0 and so unplaced.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        place(1, "Nowhere", 0, 0, false);
        MapView map = (MapView) mapTab().findViewById(R.id.map_view_offline);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertTrue(markers(map).isEmpty());
        // With nothing to show, the map falls back to a default centre.
        assertEquals(56.0, map.getCenter().getLatitude(), 1e-3);
        assertEquals(12.0, map.getCenter().getLongitude(), 1e-3);
    }

    @Test
    public void fullScreenMapsShowGroupPlacesFavouritesRouteAndUserLocation() throws Exception {
        Place a = place(1, "A", 55.60, 13.00, true);
        Place b = place(2, "B", 55.70, 13.20, false);
        // Nowhere is a favourite at 0,0, so it is left off both the group map and the favourites
        // map.
        Place z = place(3, "Nowhere", 0, 0, true);
        place(4, "Elsewhere", 40.0, 3.0, false);
        PlaceGroup group = group(10, "Old town", "", 0);
        link(1, a, group, 1, false);
        link(2, b, group, 2, false);
        link(3, z, group, 3, false);

        GroupMapActivity groupMap = start(GroupMapActivity.class, new Intent().putExtra("content_autoid", 10));
        assertEquals("Old town", ((TextView) groupMap.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("[A, B]", titles(map(groupMap.getSupportFragmentManager().findFragmentById(R.id.map_container))));
        // Content id -3 opens the favourites map; only A is a favourite with a location.
        GroupMapActivity favourites = start(GroupMapActivity.class, new Intent().putExtra("content_autoid", -3));
        assertEquals("Favorites", ((TextView) favourites.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("[A]", titles(map(favourites.getSupportFragmentManager().findFragmentById(R.id.map_container))));

        OfflineMapActivity offline = start(OfflineMapActivity.class, new Intent().putExtra("title", "Old town").putExtra("groupId", 10));
        MapView map = mapbox(offline);
        // Group markers load asynchronously, so the test waits for both before tapping B's
        // tooltip.
        waitFor(() -> markers(map).size() == 2);
        assertOpensPlace(offline, find(markers(map), "B"), map, 2);

        Route route = new Route();
        route._id = 20;
        route.group = group;
        route.lineWidth = 4;
        route.strokeColor = "#ff0000";
        // A three-point path, so the route line is the only PathOverlay with three points.
        route.path = "55.60,13.00;55.65,13.10;55.70,13.20";
        db.getRouteDao().create(route);
        MapView routeMap = mapbox(start(GroupOfflineMapActivity.class, new Intent().putExtra("title", "Old town").putExtra("groupId", 10)));
        waitFor(() -> markers(routeMap).size() == 2);
        int lines = 0;
        for (Overlay o : routeMap.getOverlays())
            if (o instanceof PathOverlay && ((PathOverlay) o).getNumberOfPoints() == 3) lines++;
        assertEquals(1, lines);

        // Location permission is granted before the track screen opens, so it enables the user
        // location overlay in follow mode.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapView track = mapbox(start(TrackRouteActivity.class, new Intent().putExtra("content_autoid", 10)));
        waitFor(() -> markers(track).size() == 2);
        assertTrue(track.getUserLocationEnabled());
        assertEquals(UserLocationOverlay.TrackingMode.FOLLOW, track.getUserLocationTrackingMode());
        Location here = new Location("gps");
        here.setLatitude(55.65);
        here.setLongitude(13.10);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Idling delivers the simulated fix to the map before its user location is read.
        idle();
        assertEquals(55.65, track.getUserLocation().getLatitude(), 1e-6);
    }

    private MainActivity mapTab() {
        MainActivity activity = start(MainActivity.class, new Intent());
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        return activity;
    }

    private static GoogleMap online(FragmentActivity activity) {
        // Returns the Google map inside the first MapFragment's online child fragment, and fails
        // the test if the tab has none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MapFragment)
                return map(f.getChildFragmentManager().findFragmentByTag("onlineMapFrag" + MapFragment.class.getName()));
        throw new AssertionError("no map tab");
    }

    private static GoogleMap map(Fragment fragment) {
        // A one-slot array lets the lambda store the map; this returns null unless getMapAsync
        // calls back before it returns.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static String titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) titles.add(m.getTitle());
        // Sorting makes the result independent of marker order, so clusters and new markers
        // compare stably.
        Collections.sort(titles);
        return titles.toString();
    }

    private static MapView mapbox(FragmentActivity activity) {
        // The screen's MapView is the first child of map_container.
        return (MapView) ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);
    }

    private static List<Marker> markers(MapView map) {
        List<Marker> markers = new ArrayList<>();
        for (ItemizedIconOverlay o : map.getItemizedOverlays())
            for (int i = 0; i < o.size(); i++) markers.add(o.getItem(i));
        return markers;
    }

    private static Marker find(List<Marker> markers, String title) {
        for (Marker m : markers) if (title.equals(m.getTitle())) return m;
        throw new AssertionError("no marker " + title);
    }

    private static void assertOpensPlace(FragmentActivity activity, Marker marker, MapView map, int id) {
        // A touch-down on the tooltip view alone must start ViewPlaceActivity for the marker's
        // place id.
        marker.getToolTip(map).getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPlaceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("content_autoid", -1));
    }
}
