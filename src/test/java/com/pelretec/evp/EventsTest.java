/*
 * Robolectric tests of MainActivity's events tab and of EventActivity: the day-grouped list, date
 * strip, search field and toolbar drop-down filter. Each test stores events through AppTest, opens
 * the screen, and reads the list back with rows(). rows() joins day headers and event names with
 * '|', so one string compares the whole list.
 */
package com.pelretec.evp;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretec.evp.activities.EventActivity;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.EventGroup;
import com.pelretec.panda.model.EventGroupLink;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;
import com.pelretec.panda.views.ClosableSpinner;

import net.triptale.base.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The events tab (jobs 3-6) on the tab screen: list, date strip, search, drop-down filter, event detail. */
public class EventsTest extends AppTest {
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private ListView list;

    private static Date at(int day, int hour) {
        // Built in the default time zone with minute 0, so at(1, 20) is 20:00 on June 1.
        return new GregorianCalendar(2030, Calendar.JUNE, day, hour, 0).getTime();
    }

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        activity = main.get();
        list = (ListView) activity.findViewById(R.id.fragment_events_list_view);
    }

    private static void settle() {
        // Advances the paused clock by 1.5 s so delayed posts run before the list or strip is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private static String text(View row) {
        TextView name = (TextView) row.findViewById(R.id.listitem_event_name_textview);
        return (name != null ? name : (TextView) row).getText().toString();
    }

    private String rows() {
        StringBuilder rows = new StringBuilder();
        // Starts after the ListView's own header views and asks the adapter for every row, so rows
        // scrolled off screen count too.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
            rows.append(rows.length() > 0 ? "|" : "").append(text(list.getAdapter().getView(i, null, list)));
        return rows.toString();
    }

    private String selectedDay(RecyclerView strip) {
        for (int i = 0; i < strip.getChildCount(); i++)
            if (strip.getChildAt(i).isSelected())
                return ((TextView) strip.getChildAt(i).findViewById(R.id.calendar_day_number)).getText().toString();
        return null;
    }

    private void threeEvents() throws Exception {
        // Opera starts before Jazz night on June 1, and Opera's address contains Jazz. A jazz
        // search therefore matches one event by name and one by address.
        event(1, "Jazz night", "Harbour", at(1, 20));
        event(2, "Opera", "Jazz street", at(1, 9));
        event(3, "Market", "Square", at(2, 9));
    }

    private void eventGroup(int id, String name, int... events) throws Exception {
        EventGroup group = new EventGroup();
        group._id = id;
        group.name = name;
        db.getEventGroupDao().create(group);
        for (int event : events) {
            EventGroupLink link = new EventGroupLink();
            // Link ids are group id × 100 + event id, e.g. 101 and 102 for group 1. The events
            // must already exist for queryForId to find them.
            link._id = id * 100 + event;
            link.group = group;
            link.event = db.getEventDao().queryForId(event);
            db.getEventGroupLinkDao().create(link);
        }
    }

    private View dropDownRow(int row) {
        ClosableSpinner spinner = (ClosableSpinner) ((ViewGroup) activity.findViewById(R.id.toolbar_content)).getChildAt(1);
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        spinner.performClick();
        idle();
        // performClick opens the popup. The row is taken from its list view as laid out, so only
        // rows on screen can be reached.
        return ShadowListPopupWindow.getLatestListPopupWindow().getListView().getChildAt(row);
    }

    private void choose(int row, int cell) {
        dropDownRow(row).findViewById(cell).performClick();
        settle();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void listHasOneHeaderADayInStartOrderOfTheSectionAndTheStripFollowsIt() throws Exception {
        event(1, "Late", "x", at(1, 20));
        event(2, "Fair", "x", at(2, 18), at(1, 9), at(3, 10));
        event(3, "Noon", "x", at(1, 12), at(2, 12));
        event(4, "Talk", "x", at(3, 14), at(3, 8));
        TTSection other = new TTSection();
        other.id = PandaDbHelper.sectionId + 1;
        db.getSectionDao().create(other);
        // Created in the current section and then moved to the other one, so it exists but must
        // not be listed.
        Event elsewhere = event(5, "Elsewhere", "x", at(2, 10));
        elsewhere.section = other;
        db.getEventDao().update(elsewhere);
        open();
        // Each date of an event is its own row, sorted by start time within the day. June 1 has
        // Fair 9:00, Noon 12:00 and Late 20:00; June 2 has Noon 12:00 and Fair 18:00; June 3 has
        // Talk 8:00, Fair 10:00 and Talk 14:00.
        assertEquals("Saturday, Jun 1|Fair|Noon|Late|Sunday, Jun 2|Noon|Fair|Monday, Jun 3|Talk|Fair|Talk", rows());
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.event_calendar_slider);
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals("1", selectedDay(strip));

        // Tapping the second day scrolls its header to the top and selects that day.
        strip.getChildAt(1).performClick();
        settle();
        assertEquals("Sunday, Jun 2", text(list.getChildAt(0)));
        assertEquals("2", selectedDay(strip));

        // Position 4 is Late when one list header view comes before the day rows: 0 is that view,
        // 1 Saturday, 2 Fair, 3 Noon, 4 Late. Late belongs to June 1, so the strip goes back to
        // day 1.
        list.setSelection(4);
        settle();
        assertEquals("Late", text(list.getChildAt(0)));
        assertEquals("1", selectedDay(strip));
    }

    @Test
    public void searchMatchesNameOrAddressAndClearShowsAll() throws Exception {
        threeEvents();
        open();
        EditText search = (EditText) activity.findViewById(R.id.event_search);
        search.setText("jazz");
        assertEquals("Saturday, Jun 1|Opera|Jazz night", rows());
        activity.findViewById(R.id.event_search_clear_clickable_area).performClick();
        assertEquals("", search.getText().toString());
        assertEquals("Saturday, Jun 1|Opera|Jazz night|Sunday, Jun 2|Market", rows());
        search.setText("nothing");
        idle();
        // With no match there are no rows and no headers, yet the search field stays shown and the
        // empty view stays hidden.
        assertEquals("", rows());
        assertTrue(search.isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.events_list_empty_view).getVisibility());
    }

    @Test
    public void dropDownFiltersByFavouritesAndByGroup() throws Exception {
        threeEvents();
        eventGroup(1, "Music", 1, 2);
        eventGroup(2, "Food", 3);
        eventGroup(3, "Empty");
        open();
        // No event is a favourite yet, so the favourites empty layout replaces the list.
        choose(0, R.id.spinner_item_right);
        assertEquals("Favorites", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.event_favorites_empty_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.event_list_layout).getVisibility());

        View row = dropDownRow(1);
        // Two rows in all: the first holds All events and Favorites, the second Food and Music.
        // The Empty group gets no cell.
        assertEquals(2, ((ListView) row.getParent()).getAdapter().getCount());
        assertEquals("Food", text(row.findViewById(R.id.spinner_item_left)));
        row.findViewById(R.id.spinner_item_right).performClick();
        settle();
        assertEquals("Music", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.event_list_layout).getVisibility());
        assertEquals("Saturday, Jun 1|Opera|Jazz night", rows());

        choose(0, R.id.spinner_item_left);
        assertEquals("All events", title());
        assertEquals("Saturday, Jun 1|Opera|Jazz night|Sunday, Jun 2|Market", rows());
    }

    @Test
    public void tapOpensTheEventWhoseFavouriteShowsUnderFavouritesAlsoWithSearch() throws Exception {
        threeEvents();
        open();
        // Position 3 is Jazz night, after the header view, the Saturday header and Opera, so the
        // intent carries event id 1.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("content_autoid", -1));
        main.pause().stop();
        EventActivity event = start(EventActivity.class, intent);
        assertEquals("Jazz night", ((TextView) event.findViewById(R.id.event_name)).getText().toString());
        event.findViewById(R.id.event_favorite_button).performClick();
        assertTrue(db.getEventDao().queryForId(1).isFavorite);
        event.finish();
        main.restart().resume();
        idle();

        choose(0, R.id.spinner_item_right);
        assertEquals("Saturday, Jun 1|Jazz night", rows());
        EditText search = (EditText) activity.findViewById(R.id.event_search);
        search.setText("harbour");
        // The harbour search matches Jazz night by address and keeps it within the favourites
        // filter. Opera then matches only an event that is not a favourite.
        assertEquals("Saturday, Jun 1|Jazz night", rows());
        search.setText("opera");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.event_favorites_empty_layout).getVisibility());
    }
}
