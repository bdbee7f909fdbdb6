/*
 * ORMLite row for a group of places that can sit under another group and owns its routes through
 * an eager foreign collection. Its places are reached through PlaceGroupLink rows, and the path of
 * its offline map file is built from _id.
 */
package com.pelretec.panda.model;

import android.content.Context;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable(daoClass = PlaceGroupDaoImpl.class)
public class PlaceGroup {
    @DatabaseField(id = true)
    public int _id;
    @DatabaseField
    public String name;
    /** HTML. */
    @DatabaseField
    public String description;
    /** _id of the group this one is a sub-group of; 0 for none. */
    @DatabaseField
    public int parentId;
    /** Address of the group's MBTiles file. */
    @DatabaseField
    public String mapUrl;
    @ForeignCollectionField(eager = true)
    public ForeignCollection<Route> childRoutes;

    /** The group's places in link order. */
    public List<Place> getPlaces(PandaDbHelper dbHelper) throws SQLException {
        QueryBuilder<PlaceGroupLink, Integer> links = dbHelper.getPlaceGroupLinkDao().queryBuilder();
        links.where().eq("group", new SelectArg(_id));
        links.orderBy("order", true);
        // Joins each Place to the filtered links through the link's place column, so a place
        // linked twice to this group comes back twice.
        return dbHelper.getPlaceDao().queryBuilder().join(links).query();
    }

    public File getOfflineMapFile(Context context) {
        // For _id 7 the file is maps/group_7.mbtiles under the app's files directory.
        return new File(context.getFilesDir(), "maps/group_" + _id + ".mbtiles");
    }

    public boolean mapDownloaded(Context context) {
        return getOfflineMapFile(context).exists();
    }
}
