package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Puts a place into a group at a position; featured places stand for the group in its parent. */
@DatabaseTable
public class PlaceGroupLink {
    @DatabaseField(id = true)
    public int _id;
    @DatabaseField(foreign = true, columnName = "place")
    public Place place;
    @DatabaseField(foreign = true, columnName = "group")
    public PlaceGroup group;
    @DatabaseField
    public int order;
    @DatabaseField
    public boolean featured;
}
