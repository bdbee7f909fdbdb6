/*
 * ORMLite row for a route drawn on a group's map. Its length, line width, colour and points are
 * kept as plain columns, and the methods convert them for display.
 */
package com.pelretec.panda.model;

import android.graphics.Color;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.pelretec.panda.PandaUtility;

import java.util.ArrayList;

@DatabaseTable
public class Route {
    @DatabaseField(id = true)
    public int _id;
    @DatabaseField(foreign = true, columnName = "group")
    public PlaceGroup group;
    /** Metres. */
    @DatabaseField
    public float length;
    @DatabaseField
    public double lineWidth;
    /** "#rrggbb". */
    @DatabaseField
    public String strokeColor;
    /** The route's points, "lat,lng;lat,lng;...". */
    @DatabaseField
    public String path;

    public String lengthString() {
        return PandaUtility.formatDist(length);
    }

    public int getStrokeColor() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        return Color.parseColor(strokeColor);
    }

    /** A new list each call. */
    public ArrayList<LatLng> getOfflinePathArray() {
        ArrayList<LatLng> points = new ArrayList<>();
        // "59.3,18.0;59.4,18.1" gives two points. split drops a trailing empty piece, but an empty
        // path yields one empty piece, and Double.parseDouble then throws NumberFormatException.
        for (String point : path.split(";")) {
            String[] latLng = point.split(",");
            points.add(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
        }
        return points;
    }

    public ArrayList<LatLng> getOfflinePathArrayLatLng() {
        return getOfflinePathArray();
    }
}
