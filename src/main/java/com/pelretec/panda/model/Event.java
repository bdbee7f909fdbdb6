package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(daoClass = EventDaoImpl.class)
public class Event {
    @DatabaseField(id = true)
    public int _id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String addressString;
    @DatabaseField
    public boolean isFavorite;
    @DatabaseField(foreign = true, columnName = "section")
    public TTSection section;
    /** Where the event takes place; null for none. */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "place")
    public Place place;
    @DatabaseField(foreign = true, columnName = "defaultImage")
    public Image defaultImage;
    /** Filled by the caller from EventDaoImpl.getEventPlaces. */
    public List<Place> eventPlaces;

    /** Null when the event has no image. */
    public Image getDefaultImage(PandaDbHelper dbHelper) throws SQLException {
        if (defaultImage != null) dbHelper.getImageDao().refresh(defaultImage);
        return defaultImage;
    }
}
