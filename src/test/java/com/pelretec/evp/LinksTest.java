/*
 * Tests the links page started with a moduleId extra. The "links" module lists two links from the
 * shipped settings with the app bar hidden, and clicking one starts an ACTION_VIEW intent; the
 * close button finishes the screen. The "events" module and a null moduleId both give an empty
 * list.
 */
package com.pelretec.evp;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretec.evp.activities.LinksPageActivity;

import net.triptale.base.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The links page (job 16): the module's links from the shipped settings, full screen. */
public class LinksTest extends AppTest {

    private LinksPageActivity open(String moduleId) {
        // The module id is the only extra this screen reads here.
        return start(LinksPageActivity.class, new Intent().putExtra("moduleId", moduleId));
    }

    @Test
    public void linksPageShowsTheModulesLinksAndOpensOne() {
        LinksPageActivity activity = open("links");
        assertEquals(View.GONE, activity.findViewById(R.id.appbar_layout).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.links_list);
        // Robolectric lays out the list's children so getChildAt can return them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("OpenStreetMap", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Wikipedia", ((TextView) list.getChildAt(1)).getText().toString());
        // Item 1 is the second entry, Wikipedia.
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://en.wikipedia.org"), intent.getData());
        activity.findViewById(R.id.links_close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moduleWithoutLinksShowsAnEmptyPage() {
        // A module without links and a missing module id must both yield an empty adapter, not an
        // error.
        for (String moduleId : new String[] {"events", null}) {
            ListView list = (ListView) open(moduleId).findViewById(R.id.links_list);
            assertEquals(0, list.getAdapter().getCount());
        }
    }
}
