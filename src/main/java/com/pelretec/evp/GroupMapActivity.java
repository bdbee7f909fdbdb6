/*
 * Hosts a map fragment for the group id passed as the auto-id argument. The value -3 picks
 * FavouriteMapFragment and the Favorites title; any other id gets a GroupMapFragment for that
 * group, titled with the group's name.
 */
package com.pelretec.evp;

import android.os.Bundle;

import com.pelretec.panda.PandaFragmentActivity;

import java.sql.SQLException;

import net.triptale.base.R;

/** Full-screen online map of a group (content_autoid), or of the favourites for -3. */
public class GroupMapActivity extends PandaFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        int groupId = getAutoIdArgument();
        String title = getString(R.string.Favorites);
        if (groupId != -3) {
            try {
                title = getPandaDbHelper().getPlaceGroupDao().queryForId(groupId).name;
            } catch (SQLException e) {
                // If the lookup fails, the title stays the Favorites string.
                e.printStackTrace();
            }
        }
        setupToolbar(title);
        getSupportFragmentManager().beginTransaction().replace(R.id.map_container,
                groupId == -3 ? FavouriteMapFragment.newInstance() : GroupMapFragment.newInstance(groupId)).commit();
    }
}
