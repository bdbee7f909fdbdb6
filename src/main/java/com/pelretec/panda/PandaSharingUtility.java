package com.pelretec.panda;

import android.content.Context;
import android.content.Intent;

import com.pelretec.panda.model.PlaceGroup;

/**
 * Shares content as plain text through the system chooser.
 */
public class PandaSharingUtility {

    private final Context mContext;

    public PandaSharingUtility(Context context) {
        mContext = context;
    }

    /**
     * The subject is the group's name; the text is the name and the description without its HTML.
     */
    public void launchSharingIntent(PlaceGroup group) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, group.name);
        String description = group.description == null ? "" : PandaUtility.spannedStringFromHtmlString(group.description).toString();
        intent.putExtra(Intent.EXTRA_TEXT, group.name + "\n\n" + description);
        mContext.startActivity(Intent.createChooser(intent, null));
    }
}
