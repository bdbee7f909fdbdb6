/*
 * Maps each FontKind to a system sans-serif family and style: MEDIUM to the medium family,
 * CONDENSED_MEDIUM to condensed bold, BOLD to the plain family in bold, and REGULAR to plain
 * sans-serif.
 */
package com.pelretec.panda;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Applies the app's font kinds, using the system typefaces.
 */
public class PandaFontHelper {

    public enum FontKind {
        REGULAR, MEDIUM, CONDENSED_MEDIUM, BOLD
    }

    public static void setFontToTextView(Context context, TextView textView, FontKind kind) {
        String family = kind == FontKind.MEDIUM ? "sans-serif-medium" : kind == FontKind.CONDENSED_MEDIUM ? "sans-serif-condensed" : "sans-serif";
        int style = kind == FontKind.CONDENSED_MEDIUM || kind == FontKind.BOLD ? Typeface.BOLD : Typeface.NORMAL;
        textView.setTypeface(Typeface.create(family, style));
    }
}
