package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Image {
    @DatabaseField(id = true)
    public int _id;
    /** A bundled drawable/asset name or the image's public id on the image host. */
    @DatabaseField
    public String imageUrl;
    @DatabaseField
    public String thumbnailUri;

    public String getThumbnailUriString() {
        return thumbnailUri;
    }
}
