/*
 * Robolectric tests of the favourites tab (MainActivity's third tab), the favourite toggle on
 * ViewPlaceActivity, and FavoritePlacesActivity. shown() turns the favourites grid into strings of
 * name, bracketed tags and distance, checking each cell's favourite label along the way; when the
 * fragment has no grid it returns the empty-message text. Tests set the device location through
 * the LocationManager shadow, grant or deny the location permission, and edit the shared
 * PandaConfiguration before building a fresh tab screen, so each screen reads the changed
 * settings.
 */
package com.pelretec.evp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.evp.activities.FavoritePlacesActivity;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.evp.fragments.FavoritePlacesFragment;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.TTSection;

import net.triptale.base.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites tab, place detail and the favourites screen (issue 7). */
public class FavoritesTest extends AppTest {

    private ActivityController<MainActivity> tabScreen() {
        // Builds a new MainActivity on each call, selects the tab at index 2 and runs posted work,
        // so each call reads the current data and settings.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) c.get().findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        return c;
    }

    private static FavoritePlacesFragment favourites(FragmentActivity activity) {
        // Returns the first FavoritePlacesFragment held by the activity's fragment manager, or
        // null when there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FavoritePlacesFragment) return (FavoritePlacesFragment) f;
        return null;
    }

    private static List<String> shown(FragmentActivity activity) {
        View root = favourites(activity).getView();
        GridView grid = (GridView) root.findViewById(R.id.fragment_places_gridview);
        List<String> cells = new ArrayList<>();
        // Without a grid, the fragment's root view is a TextView holding the empty message, which
        // is returned as the only entry.
        if (grid == null) {
            cells.add(((TextView) root).getText().toString());
            return cells;
        }
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            StringBuilder s = new StringBuilder(((TextView) cell.findViewById(R.id.staggeredgriditem_place_placename)).getText());
            LinearLayout tags = (LinearLayout) cell.findViewById(R.id.listitem_tags_layout);
            // Tags count only while their layout is visible, and the distance only while its
            // layout is visible, e.g. "Far [Museum] [Park] 11.1 km".
            for (int t = 0; tags.getVisibility() == View.VISIBLE && t < tags.getChildCount(); t++)
                s.append(" [").append(((TextView) tags.getChildAt(t)).getText()).append(']');
            if (cell.findViewById(R.id.lisitem_distance_layout).getVisibility() == View.VISIBLE)
                s.append(' ').append(((TextView) cell.findViewById(R.id.listitem_place_distance_textview)).getText());
            // Every cell must show the favorite_label drawable.
            assertEquals(R.drawable.favorite_label, shadowOf(((ImageView) cell
                    .findViewById(R.id.staggeredgriditem_place_isfavoriteimage)).getDrawable()).getCreatedFromResId());
            cells.add(s.toString());
        }
        return cells;
    }

    private void locate() {
        Location here = new Location("gps");
        here.setLatitude(59.33);
        here.setLongitude(18.06);
        // 59.33, 18.06 becomes the device location through the shadowed LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    private void twoFavourites() throws Exception {
        // One degree of latitude is about 111 km here. Far, 0.1° north, is therefore about 11.1 km
        // away, and Near, 0.001° north, about 111 m.
        Place far = place(1, "Far", 59.43, 18.06, true);
        far.tags = "Museum,Park";
        db.getPlaceDao().update(far);
        place(2, "Near", 59.331, 18.06, true);
        // Plain is not a favourite, and Elsewhere is moved to another section, so neither may
        // show.
        place(3, "Plain", 59.33, 18.06, false);
        TTSection other = new TTSection();
        other.id = PandaDbHelper.sectionId + 1;
        db.getSectionDao().create(other);
        Place elsewhere = place(4, "Elsewhere", 59.33, 18.06, true);
        elsewhere.section = other;
        db.getPlaceDao().update(elsewhere);
    }

    @Test
    public void tabShowsTheSectionsFavouritesNearestFirstAndATapOpensThePlace() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locate();
        twoFavourites();
        MainActivity activity = tabScreen().get();
        // Nearest first, with Plain and Elsewhere left out.
        assertEquals(Arrays.asList("Near 111 m", "Far [Museum] [Park] 11.1 km"), shown(activity));

        GridView grid = (GridView) activity.findViewById(R.id.fragment_places_gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPlaceActivity.class.getName(), intent.getComponent().getClassName());
        // The first cell is Near, id 2.
        assertEquals(2, intent.getIntExtra("content_autoid", -1));
    }

    @Test
    public void aLoneFavouriteShowsItsDistance() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locate();
        place(1, "Lone", 59.33575, 18.06, true);
        // 0.00575° north of the device, about 640 m.
        assertEquals(Arrays.asList("Lone 640 m"), shown(tabScreen().get()));
    }

    @Test
    public void moreFavouritesThanTheTabHoldsScrollIntoView() throws Exception {
        for (int id = 1; id <= 14; id++) place(id, "Place " + id, 59.3, 18.0, true);
        View grid = tabScreen().get().findViewById(R.id.fragment_places_gridview);
        // Fourteen cells are more than fit, so the grid's parent can scroll further down.
        assertTrue(((View) grid.getParent()).canScrollVertically(1));
    }

    @Test
    public void distanceAndSortNeedTheSettingsThePermissionAndALocation() throws Exception {
        twoFavourites();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission but no location there are no distances, and this order is not
        // nearest-first.
        assertEquals(Arrays.asList("Far [Museum] [Park]", "Near"), shown(tabScreen().get()));

        locate();
        JSONObject module = PandaConfiguration.getInstance(app).moduleConfiguration.modules.getJSONObject("favorites");
        module.put("showDistance", false);
        // With a location, the configured sort puts Near first even though showDistance false
        // hides the distances.
        assertEquals(Arrays.asList("Near", "Far [Museum] [Park]"), shown(tabScreen().get()));

        module.put("showDistance", true).remove("placesSortMode");
        // Without placesSortMode the distances show, but the order no longer follows them.
        assertEquals(Arrays.asList("Far [Museum] [Park] 11.1 km", "Near 111 m"), shown(tabScreen().get()));

        module.put("placesSortMode", "user_location");
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the location sort mode but the permission denied, neither sorting nor distances
        // apply.
        assertEquals(Arrays.asList("Far [Museum] [Park]", "Near"), shown(tabScreen().get()));
    }

    private void visit(ActivityController<?> screen, int... placeIds) {
        // Leaves the screen as opening another activity would and toggles each id's favourite once
        // in its place screen. It then returns to the screen and runs posted work.
        screen.pause().stop();
        for (int id : placeIds) {
            ViewPlaceActivity place = start(ViewPlaceActivity.class, new Intent().putExtra("content_autoid", id));
            place.findViewById(R.id.view_place_favorite_button).performClick();
            place.finish();
        }
        screen.restart().resume();
        idle();
    }

    @Test
    public void markingInThePlaceScreenShowsOnReturnAndRebuildsTheTabsWhenEmptinessChanges() throws Exception {
        Place alpha = place(1, "Alpha", 59.3, 18.0, true);
        alpha.tags = "Old town";
        db.getPlaceDao().update(alpha);
        place(2, "Beta", 59.4, 18.1, false);

        ViewPlaceActivity beta = start(ViewPlaceActivity.class, new Intent().putExtra("content_autoid", 2));
        Button toggle = (Button) beta.findViewById(R.id.view_place_favorite_button);
        assertEquals("Beta", ((TextView) beta.findViewById(R.id.view_place_name)).getText().toString());
        assertEquals("Add to favorites", toggle.getText().toString());
        toggle.performClick();
        // The button text follows the stored state, and each tap writes that state to the database
        // at once.
        assertEquals("Remove from favorites", toggle.getText().toString());
        assertTrue(db.getPlaceDao().queryForId(2).isFavorite);
        toggle.performClick();
        assertFalse(db.getPlaceDao().queryForId(2).isFavorite);

        ActivityController<MainActivity> tabs = tabScreen();
        FavoritePlacesFragment list = favourites(tabs.get());
        assertEquals(Arrays.asList("Alpha [Old town]"), shown(tabs.get()));
        visit(tabs, 2);
        assertEquals(Arrays.asList("Alpha [Old town]", "Beta"), shown(tabs.get()));
        // Adding a favourite to a non-empty list updates the same fragment.
        assertSame(list, favourites(tabs.get()));

        visit(tabs, 1, 2);
        // Unmarking both Alpha and Beta empties the list, and the tab shows its empty message.
        assertEquals(Arrays.asList("No favorites yet"), shown(tabs.get()));
        FavoritePlacesFragment empty = favourites(tabs.get());
        visit(tabs, 1);
        assertEquals(Arrays.asList("Alpha [Old town]"), shown(tabs.get()));
        // Going from empty to non-empty replaces the fragment, which shows the tabs were rebuilt.
        assertFalse(empty == favourites(tabs.get()));
    }

    private static boolean shares(FavoritePlacesActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share) != null;
    }

    @Test
    public void favouritesScreenListsThemUnderThePreviewThatOpensTheFullMap() throws Exception {
        place(1, "Alpha", 59.3, 18.0, true);
        place(2, "Beta", 59.4, 18.1, false);
        ActivityController<FavoritePlacesActivity> screen = Robolectric.buildActivity(FavoritePlacesActivity.class).setup();
        idle();
        FavoritePlacesActivity activity = screen.get();
        // Only favourites are listed, so Beta is left out.
        assertEquals(Arrays.asList("Alpha"), shown(activity));
        assertTrue(shares(activity));

        // Clicking the map preview fragment's view opens GroupMapActivity.
        activity.getSupportFragmentManager().findFragmentById(R.id.activity_group_mapcontainer).getView().performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(-3, intent.getIntExtra("content_autoid", 0));

        visit(screen, 1);
        // After Alpha is unmarked the grid is still there but has no cells, unlike the tab's empty
        // message.
        assertEquals(Arrays.asList(), shown(activity));
    }

    @Test
    public void shareNeedsGroupSharingAndFavouritingWhichAlsoShowsTheToggle() throws Exception {
        place(1, "Alpha", 59.3, 18.0, true);
        PandaConfiguration config = PandaConfiguration.getInstance(app);
        config.sharingFeatures.clear();
        // With no sharing features the share action is absent, even with a favourite.
        assertFalse(shares(start(FavoritePlacesActivity.class, new Intent())));

        config.sharingFeatures.add(PandaConfiguration.PandaSharingFeatures.PandaSharingFeatureGroup);
        config.placeFavoriting = false;
        // Group sharing alone is not enough while place favouriting is off, and that setting also
        // hides the favourite button in the place screen.
        assertFalse(shares(start(FavoritePlacesActivity.class, new Intent())));
        assertEquals(View.GONE, start(ViewPlaceActivity.class, new Intent().putExtra("content_autoid", 1))
                .findViewById(R.id.view_place_favorite_button).getVisibility());
    }
}
