/*
 * Base class for the Robolectric app tests. Before each test it takes the application's database
 * helper and inserts the TTSection whose id is PandaDbHelper.sectionId; after each test it
 * releases the helper and resets process-wide state. The helper methods insert places, groups,
 * links and events tied to that section, and start, idle and waitFor drive activities and the
 * paused main looper.
 */
package com.pelretec.evp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.EventDate;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupLink;
import com.pelretec.panda.model.TTSection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shared fixture: rows go in through the app's own DAOs, into the current section.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected PandaApplication app;
    protected PandaDbHelper db;
    protected TTSection section;

    @Before
    public void openDb() throws Exception {
        // The cast holds only while the manifest's application class is PandaApplication.
        app = (PandaApplication) RuntimeEnvironment.getApplication();
        db = app.getDbHelper();
        section = new TTSection();
        // Rows the helpers create point at this section. Tests that need rows outside it make a
        // second section with sectionId + 1.
        section.id = PandaDbHelper.sectionId;
        db.getSectionDao().create(section);
    }

    @After
    public void closeDb() {
        OpenHelperManager.releaseHelper();
        // ImageLoader is a process-wide singleton that outlives each test's application, so it is
        // destroyed at the end of every test.
        ImageLoader.getInstance().destroy();
        // A new process has sorted by no location yet.
        ReflectionHelpers.setStaticField(Place.class, "sLastSortLocation", null);
    }

    protected Place place(int id, String name, double latitude, double longitude, boolean favorite) throws Exception {
        Place place = new Place();
        place._id = id;
        place.name = name;
        place.latitude = latitude;
        place.longitude = longitude;
        place.isFavorite = favorite;
        // Set to active so that queries on the active column find it.
        place.active = true;
        place.section = section;
        db.getPlaceDao().create(place);
        return place;
    }

    protected PlaceGroup group(int id, String name, String description, int parentId) throws Exception {
        PlaceGroup group = new PlaceGroup();
        group._id = id;
        group.name = name;
        group.description = description;
        group.parentId = parentId;
        db.getPlaceGroupDao().create(group);
        return group;
    }

    protected void link(int id, Place place, PlaceGroup group, int order, boolean featured) throws Exception {
        PlaceGroupLink link = new PlaceGroupLink();
        link._id = id;
        link.place = place;
        link.group = group;
        link.order = order;
        link.featured = featured;
        db.getPlaceGroupLinkDao().create(link);
    }

    protected Event event(int id, String name, String address, Date... starts) throws Exception {
        Event event = new Event();
        event._id = id;
        event.name = name;
        event.addressString = address;
        event.section = section;
        db.getEventDao().create(event);
        for (Date start : starts) {
            EventDate date = new EventDate();
            // Date ids use the count of all dates stored so far, not only this event's. For
            // example, event(1, .., a) then event(2, .., b, c) gives ids 100, 201 and 202.
            date._id = id * 100 + db.getEventDateDao().queryForAll().size();
            date.event = event;
            date.startTime = start;
            db.getEventDateDao().create(date);
        }
        return event;
    }

    protected <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() takes the activity through create, start and resume; idle then runs the tasks it
        // posted.
        T result = Robolectric.buildActivity(activity, intent.setClass(app, activity)).setup().get();
        idle();
        return result;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on background threads posts back). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline. Each pass sleeps 20 ms so background threads can finish, then runs
        // what they posted, and the assertion fails the test once time is up.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }
}
