/*
 * A named group of events, served by EventGroupDaoImpl, whose category row is filled in whenever
 * the group is read (foreignAutoRefresh).
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = EventGroupDaoImpl.class)
public class EventGroup {
    @DatabaseField(id = true)
    public int _id;
    @DatabaseField
    public String name;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "category")
    public EventCategory category;
}
