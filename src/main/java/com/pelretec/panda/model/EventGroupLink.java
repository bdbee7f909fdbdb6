/*
 * Join row that puts one event into one event group; EventGroupDaoImpl joins through it to get
 * from groups to events.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Puts an event into an event group. */
@DatabaseTable
public class EventGroupLink {
    @DatabaseField(id = true)
    public int _id;
    @DatabaseField(foreign = true, columnName = "group")
    public EventGroup group;
    @DatabaseField(foreign = true, columnName = "event")
    public Event event;
}
