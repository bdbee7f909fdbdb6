package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A section (city) of the content; PandaDbHelper.sectionId picks the one shown. */
@DatabaseTable
public class TTSection {
    @DatabaseField(id = true)
    public int id;
}
