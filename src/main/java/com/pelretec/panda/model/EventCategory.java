package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class EventCategory {
    @DatabaseField(id = true)
    public int _id;
    /** Icon of the category's groups in the events filter. */
    @DatabaseField
    public String filterIconUrl;
}
