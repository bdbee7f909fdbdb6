package com.pelretec.evp;

import android.content.Context;

import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.PandaApplication;

/**
 * The launcher: the tab screen.
 */
public class MainActivity extends TabActivity {

    /**
     * The id of an app resource named "type/name" or "@type/name", 0 when there is none.
     */
    public static int ResourceNamed(String name) {
        Context context = PandaApplication.getContext();
        return context.getResources().getIdentifier(name.startsWith("@") ? name.substring(1) : name,
                null, context.getPackageName());
    }
}
