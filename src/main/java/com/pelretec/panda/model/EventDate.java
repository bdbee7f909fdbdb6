/*
 * One dated occurrence of an event, with a start time stored in the column "starttime" and a
 * foreign key to its Event.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class EventDate {
    @DatabaseField(id = true)
    public int _id;
    @DatabaseField(columnName = "starttime")
    public Date startTime;
    @DatabaseField(foreign = true, columnName = "event")
    public Event event;
}
