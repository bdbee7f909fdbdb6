package com.pelretec.panda.model;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Comparator;

@DatabaseTable(daoClass = PlaceDaoImpl.class)
public class Place {
    @DatabaseField(id = true)
    public int _id;
    @DatabaseField
    public String name;
    @DatabaseField
    public double latitude;
    @DatabaseField
    public double longitude;
    /** Comma separated. */
    @DatabaseField
    public String tags;
    @DatabaseField
    public boolean isFavorite;
    @DatabaseField
    public int order;
    @DatabaseField
    public boolean active;
    @DatabaseField(foreign = true, columnName = "section")
    public TTSection section;
    @DatabaseField(foreign = true, columnName = "defaultImage")
    public Image defaultImage;

    /** Location of the last distance sort, whatever the list's length; null before the first. */
    private static Location sLastSortLocation;

    /** Null when the place has no image. */
    public Image getDefaultImage(PandaDbHelper dbHelper) throws SQLException {
        if (defaultImage != null) dbHelper.getImageDao().refresh(defaultImage);
        return defaultImage;
    }

    /** Metres from the location of the last distance sort; -1 while unknown. */
    public float getDistanceToLastLocation() {
        return sLastSortLocation == null ? -1 : distanceTo(sLastSortLocation);
    }

    /** Nearest first; location becomes the one that getDistanceToLastLocation measures from. */
    public static Comparator<Place> getPlaceDistanceComparator(final Location location) {
        sLastSortLocation = location;
        return new Comparator<Place>() {
            @Override
            public int compare(Place p1, Place p2) {
                return Float.compare(p1.distanceTo(location), p2.distanceTo(location));
            }
        };
    }

    private float distanceTo(Location location) {
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
        return results[0];
    }
}
