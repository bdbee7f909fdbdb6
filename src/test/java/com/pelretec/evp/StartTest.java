/*
 * Starts MainActivity with an empty intent and prints the toolbar title and the tab labels. It
 * checks that the first screen shows three tabs and the event calendar, then selects the other two
 * tabs in turn, calling idle() after each, and checks the fragment now shown.
 */
package com.pelretec.evp;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import net.triptale.base.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start (README's start command): launches MainActivity and prints what the first screen shows.
 */
public class StartTest extends AppTest {

    @Test
    public void startShowsTheTabScreenAndTabsReportTheirScreens() {
        MainActivity activity = start(MainActivity.class, new Intent());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.append(i > 0 ? " | " : "").append(tabs.getTabAt(i).getText());
        String title = ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
        System.out.println("Toolbar: " + title + "\nTabs: " + titles);
        assertEquals("All events | Map | Favorites", titles.toString());
        assertEquals("All events", title);
        assertEquals("EventCalendarViewController", activity.getCurrentlyDisplayedFragmentName());

        tabs.getTabAt(1).select();
        idle();
        assertEquals("Map", activity.getCurrentlyDisplayedFragmentName());
        tabs.getTabAt(2).select();
        idle();
        assertEquals("Favorites", activity.getCurrentlyDisplayedFragmentName());
        // The Tracker stub logs a hit under GAv4, with screen=<name>, only when the analytics
        // logger level is INFO or lower (its default is WARNING), so this check also needs the app
        // to lower that level and set the screen name before sending.
        assertTrue(ShadowLog.getLogsForTag("GAv4").toString().contains("screen=Favorites"));
    }
}
