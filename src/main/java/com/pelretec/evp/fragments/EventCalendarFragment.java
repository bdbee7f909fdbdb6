/*
 * Shows the current section's events as a searchable list, with a horizontal calendar strip kept
 * in step with the list and a toolbar drop-down that filters to all events, favorites or one event
 * group. queryEvents and queryEventGroups read the database through ORMLite into fields.
 * refreshData then passes those fields to the list adapter, the calendar adapter and the drop-down
 * adapter. Search typing, drop-down picks, database update events and onResume all end in
 * refreshData, but a drop-down pick only sets flags and waits for the closing arrow animation.
 * Scrolling the list moves the calendar selection, and tapping a calendar date scrolls the list,
 * while shouldListenToScroll mutes the list-to-calendar direction.
 */
package com.pelretec.evp.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.EventActivity;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.EventDaoImpl;
import com.pelretec.panda.model.EventDate;
import com.pelretec.panda.model.EventGroup;
import com.pelretec.panda.model.EventGroupLink;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;
import com.pelretec.panda.views.ClosableSpinner;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.triptale.base.R;

/**
 * Implements PandaTabFragment so the tab callbacks below can add the filter spinner to the
 * activity's shared toolbar, or take it out, as this tab gains or loses focus.
 */
public class EventCalendarFragment extends PandaFragment implements PandaTabFragment {
    /**
     * Asset names tried first by tryLoadFromResources; three of them also have bundled drawables
     * as a fallback.
     */
    private final static String SEARCH_ICON_NAME = "icon_magnifier";
    private final static String SPINNER_ARROW_ICON_NAME = "icon_arrowfilter";
    private final static String SPINNER_ITEM_ALL_ICON_NAME = "icon_all_events";
    private final static String SPINNER_ITEM_FAV_ICON_NAME = "icon_favorites_events";

    /**
     * Bundle key under which moduleId is saved in onSaveInstanceState and read back in onCreate.
     */
    static final String STATE_MODULE_ID = "moduleId";

    /**
     * Container of the search header, list and calendar; refreshData swaps it with
     * emptyFavoritesView when the favorites filter yields nothing.
     */
    private View eventListView;
    private View emptyFavoritesView;
    private TextView title;
		private ListView mListView;
    private EditText mSearch;
    private ClosableSpinner mSpinner;
    private ImageView spinnerArrow;
    private EventItemArrayAdapter mEventAdapter;
    private CalendarArrayAdapter mCalendarAdapter;
    private EventCategoriesAdapter mEventCategoriesAdapter;
    private String mSearchTerm;
    private ViewGroup mEmptyViewGroup;
    /**
     * Scroll position of the list saved in onPause and reapplied by refreshData; any filter or
     * search change clears it so a new result set starts at the top instead of at a stale offset.
     */
    private Parcelable state;
    /**
     * Event dates ordered by start time, as last loaded by queryEvents; the list adapter shows
     * these rows.
     */
    private List<EventDate> mEventDates;
    /**
     * Distinct dates returned by the list adapter's setEventDateList, used to rebuild the calendar
     * strip.
     */
    private List<Date> mDates;
    /**
     * Events keyed by their _id, so list rows built from an EventDate can find their Event and its
     * places.
     */
    private Map<Integer, Event> mEvents;
		/**
		 * Selected group filter; non-null means group mode and takes precedence over
		 * isFavoritesSelected in getTitle.
		 */
		private EventGroup mSelectedEventGroup;
		private boolean isFavoritesSelected = false;
    /**
     * Groups sorted by name; drop-down rows index into this list two groups at a time.
     */
    private List<EventGroup> mEventGroupArrayList = new ArrayList<EventGroup>();
    /**
     * Icon URLs kept parallel to mEventGroupArrayList by index, with null where a group has no
     * category.
     */
    private List<String> mEventGroupImages;
    /**
     * Set by a drop-down pick and consumed when the closing arrow animation ends, so the list
     * reloads after the popup has gone.
     */
    private boolean isRefreshPending = false;
    /**
     * Cleared for one second while a calendar tap scrolls the list, so the scroll events it causes
     * don't push the calendar selection back to intermediate dates.
     */
    private boolean shouldListenToScroll = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // moduleId is a field of the base class; restoring it here keeps it across process
            // death, matching onSaveInstanceState.
            moduleId = savedInstanceState.getString(STATE_MODULE_ID);
        }
        // Registers with the database event bus so databaseContentUpdate receives
        // DatabaseContentUpdatedEvent posts.
        getPandaDbEventBus().register(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events_list, container, false);
        eventListView = view.findViewById(R.id.event_list_layout);
        eventListView.setVisibility(View.VISIBLE);

        emptyFavoritesView = view.findViewById(R.id.event_favorites_empty_layout);
        // The favorites empty state reuses a generic title/subtitle layout and fills in
        // favorites-specific text and fonts.
        TextView emptyTitle = (TextView)emptyFavoritesView.findViewById(R.id.title_view);
        emptyTitle.setText(R.string.favorite_empty_title);
        PandaFontHelper.setFontToTextView(getActivity(),emptyTitle, PandaFontHelper.FontKind.BOLD);
        TextView subtitle = (TextView)emptyFavoritesView.findViewById(R.id.subtitle_view);
        subtitle.setText(R.string.favorite_events_instruction);
        PandaFontHelper.setFontToTextView(getActivity(), subtitle, PandaFontHelper.FontKind.REGULAR);
        // Starts hidden; only refreshData makes it visible, when favorites are selected and no
        // event dates come back.
        emptyFavoritesView.setVisibility(View.INVISIBLE);

        mListView = (ListView) view.findViewById(R.id.fragment_events_list_view);
        mEmptyViewGroup = (ViewGroup) view.findViewById(R.id.events_list_empty_view);
        View searchHeader = setupSearchView();
        // The search box is a non-selectable list header (data null, isSelectable false), so every
        // list position is offset by getHeaderViewsCount.
        mListView.addHeaderView(searchHeader, null, false);

        setupCalendar(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title view belongs to the activity toolbar, so it only exists once the activity is
        // created; onFragmentBecameVisible and the drop-down picks update it.
        title = (TextView)getActivity().findViewById(R.id.toolbar_title);

        title.setText(getTitle());

        // Loads data before the adapter is built so the adapter starts with the current events
        // rather than empty lists.
        queryEvents();
        mEventAdapter = new EventItemArrayAdapter(getActivity(), mEventDates, mEvents);
        mListView.setAdapter(mEventAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Positions count the search header, but getItemAtPosition on the ListView
                // accounts for headers itself; the header returns no item.
                EventItemArrayAdapter.EventListItem item = (EventItemArrayAdapter.EventListItem) mListView.getItemAtPosition(position);
                if (item != null) {
                    PandaUtility.openActivityWithAutoIdArgument(getActivity(), EventActivity.class, item.eventDate.event._id);
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (shouldListenToScroll) {
                    // Maps the first visible row back to an adapter index by subtracting the
                    // header count, clamped at 0. For example, with one header and the header on
                    // screen, firstVisibleItem 0 gives max(0, -1) = 0, the first event row.
                    Date minVisibleDate = mEventAdapter.getDateAtPosition(Math.max(0, firstVisibleItem - mListView.getHeaderViewsCount()));
                    if (minVisibleDate != null) {
                        mCalendarAdapter.setCurrentlySelectedDate(minVisibleDate);
                        mCalendarAdapter.notifyDataSetChanged();
                        // Keeps the highlighted day on screen in the horizontal strip while the
                        // list scrolls.
                        mCalendarAdapter.scrollToPosition(mCalendarAdapter.getCurrentlySelectedPosition());
                    }
                }
            }
        });

        if (null != mEmptyViewGroup) {
            mListView.setEmptyView(mEmptyViewGroup);
        }

        // Groups must be loaded before the spinner adapter asks getCount, which reads
        // mEventGroupArrayList.size().
        queryEventGroups();
        setHasOptionsMenu(true);
        mEventCategoriesAdapter = new EventCategoriesAdapter(getActivity());

        // The spinner is built only once per fragment instance; if the view is recreated the same
        // spinner is reused and re-added to the toolbar by setSpinnerVisibility.
        if (mSpinner == null) {
            mSpinner = (ClosableSpinner) getActivity().getLayoutInflater().inflate(R.layout.spinner_custom,
                    null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            // Right margin of 15 pixels keeps the spinner off the toolbar edge.
            params.setMargins(0, 0, 15, 0);
            mSpinner.setLayoutParams(params);

            mSpinner.setAdapter(mEventCategoriesAdapter);
            mSpinner.setClosableSpinnerListener(new ClosableSpinner.ClosableSpinnerListener() {
                @Override
                public void onPopupDismissed() {
                    // Rotates the arrow another 180 degrees over 400 ms. After the opening turn in
                    // the touch listener, the arrow ends a full 360 degrees from where it began,
                    // back in its resting pose.
                    spinnerArrow.animate()
                            .rotationBy(180)
                            .setInterpolator(new LinearInterpolator())
                            .setDuration(400)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // A pick in the drop-down only sets state and
                                    // isRefreshPending. The reload and the jump to the list top
                                    // happen here, once the popup is closed and the arrow has
                                    // finished turning.
                                    if (isRefreshPending) {
                                        isRefreshPending = false;
                                        refreshData();
                                        mListView.setSelection(0);
                                    }
                                }

                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                }
                            })
                            .start();
                }
            });

            mSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The arrow lives in the spinner's title row that getView places in the
                    // toolbar, so it is looked up on the first touch release rather than at
                    // creation.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        spinnerArrow = (ImageView) getActivity().findViewById(R.id.spinner_arrow_image);
                        spinnerArrow.animate()
                                .rotationBy(180)
                                .setInterpolator(new LinearInterpolator())
                                .setDuration(500)
                                .start();
                    }
                    // Returning false leaves the touch to the spinner itself, which still opens
                    // its popup.
                    return false;
                }
            });

            final DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            // Drop-down spans the full screen width so each row can hold two filter columns.
            mSpinner.setDropDownWidth(displayMetrics.widthPixels);
            // Opens the popup just below the toolbar: the toolbar height minus 25 pixels.
            mSpinner.setDropDownVerticalOffset(getToolBarHeight() - 25);
            setSpinnerVisibility(true);
        }

        // Replaces whatever sits in the empty-view container with the generic explorer empty view.
        View emptyView = getActivity().getLayoutInflater().inflate(R.layout.explorer_empty_view, null, false);
        updateEmptyView(emptyView);
    }

    private void setupCalendar(View rootView) {
        RecyclerView calendar = (RecyclerView)rootView.findViewById(R.id.event_calendar_slider);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL,false);
        calendar.setLayoutManager(layoutManager);
        // Called when the user taps a day in the calendar strip. It scrolls the list to the first
        // event on that day, or does nothing when the adapter has no row for the day (negative
        // position).
        CalendarArrayAdapter.CalendarListener calendarListener = new CalendarArrayAdapter.CalendarListener() {
            @Override
            public void calendarDateSelected(Date date) {
                int position = mEventAdapter.getPositionOfDate(date);
                if(position >= 0) {
                    // Adapter positions skip the search header, so the header count is added back
                    // before ListView scroll calls.
                    position += mListView.getHeaderViewsCount();
                    shouldListenToScroll = false;
                    int moveBy = mListView.getFirstVisiblePosition() - position;
                    // For a long way, first jumps without animation to within 20 rows of the
                    // target, then smooth-scrolls the rest. For example, with the first visible
                    // row at 100 and the target at 10, moveBy is 90, so the list jumps to 30 and
                    // animates from 30 to 10.
                    if (Math.abs(moveBy) > 20) {
                        mListView.setSelection((int)(position + 20*Math.signum(moveBy)));
                    }
                    // Puts the target row at the top of the list, animated over 200 ms.
                    mListView.smoothScrollToPositionFromTop(position, 0, 200);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Scroll listening resumes one second after the tap, which leaves time
                            // for the 200 ms smooth scroll to settle first.
                            shouldListenToScroll = true;
                        }
                    }, 1000);
                }
            }
        };

        mCalendarAdapter = new CalendarArrayAdapter(getActivity(), calendarListener, layoutManager);
        calendar.setAdapter(mCalendarAdapter);
    }

    private void refreshCalendar() {
        if (mCalendarAdapter != null && mDates != null) {
            // Does nothing until the adapter exists and refreshData has produced a date list.
            mCalendarAdapter.refreshCalendar(mDates);
        }
    }

    private int getToolBarHeight() {
        int[] attrs = new int[] {R.attr.actionBarSize};
        // Resolves the theme's actionBarSize attribute to pixels, giving -1 if the theme does not
        // define it.
        TypedArray ta = getContext().obtainStyledAttributes(attrs);

        int toolBarHeight = ta.getDimensionPixelSize(0, -1);
        // TypedArray must be recycled after use.
        ta.recycle();

        return toolBarHeight;
    }

    public void updateEmptyView(View newEmptyView) {
        // Keeps a single child in the empty-view container.
        mEmptyViewGroup.removeAllViews();
        mEmptyViewGroup.addView(newEmptyView);
    }

    private View setupSearchView() {
        View searchHeader = getActivity().getLayoutInflater().inflate(R.layout.view_search, null, false);
        mSearch = (EditText) searchHeader.findViewById(R.id.event_search);
        PandaFontHelper.setFontToTextView(getActivity(), mSearch, PandaFontHelper.FontKind.REGULAR);

        // Puts the magnifier icon on the left of the search field, from assets or the bundled
        // drawable.
        Bitmap btmLeft = tryLoadFromResources(SEARCH_ICON_NAME);
        if (btmLeft != null) {
            mSearch.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), btmLeft), null, null, null);
        }

        mSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke drops the saved scroll position and re-queries the database with
                // the new LIKE filter.
                mSearchTerm = s.toString();
                state = null;
                refreshData();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        View clearSearch = searchHeader.findViewById(R.id.event_search_clear_clickable_area);
        clearSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setText("") also fires the watcher above, which sets mSearchTerm to an empty
                // string and refreshes. TextUtils.isEmpty treats null and empty the same, so both
                // refreshes load the unfiltered list.
                mSearchTerm = null;
                mSearch.setText("");
                refreshData();
            }
        });

        return searchHeader;
    }

    private void setSpinnerVisibility(boolean showSpinner) {
        LinearLayout toolbarContent = (LinearLayout)getActivity().findViewById(R.id.toolbar_content);
        if (showSpinner) {
            // Adds the spinner only when it has no parent, because adding a view that already has
            // a parent throws an IllegalStateException. Repeated visibility callbacks stay
            // harmless this way.
            if (mSpinner.getParent() == null) toolbarContent.addView(mSpinner);
        }
        else {
            toolbarContent.removeView(mSpinner);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(STATE_MODULE_ID, moduleId);
        super.onSaveInstanceState(savedInstanceState);
    }

    public String getTitle() {
        // A group name wins over favorites; with neither selected the title is the all-events
        // string.
        String title = getResources().getString(R.string.all_events);
        if (mSelectedEventGroup != null) {
            title = mSelectedEventGroup.name;
        }
        else if (isFavoritesSelected) {
            title = getResources().getString(R.string.Favorites);
        }
        return title;
    }

    @Override
    protected void onFragmentBecameVisible() {
        super.onFragmentBecameVisible();
        // Visibility can change while the fragment is detached, and the toolbar lookups need an
        // activity.
        if (getActivity() != null) {
            setSpinnerVisibility(true);
            title.setText(getTitle());
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (getActivity() != null) {
            setSpinnerVisibility(true);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // The toolbar is shared with other tabs, so the filter spinner leaves when this tab is no
        // longer selected.
        if (getActivity() != null) {
            setSpinnerVisibility(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume and, via state saved in onPause, returns the list to its prior
        // scroll position.
        refreshData();
    }

    public void refreshData()
    {
        // Group list and drop-down are refreshed first, so a new or emptied group shows up in the
        // filter too.
        refreshCategories();
        queryEvents();
        // An empty favorites result shows the dedicated instruction screen instead of the list.
        // Other empty results keep the list and fall through to its empty view.
        if(isFavoritesSelected && (mEventDates == null || mEventDates.size()== 0)) {
            eventListView.setVisibility(View.INVISIBLE);
            emptyFavoritesView.setVisibility(View.VISIBLE);
        }
        else {
            eventListView.setVisibility(View.VISIBLE);
            emptyFavoritesView.setVisibility(View.INVISIBLE);
            // The adapter returns the distinct dates of the new rows, which refreshCalendar then
            // feeds to the calendar strip.
            mDates = mEventAdapter.setEventDateList(mEventDates, mEvents);
            mEventAdapter.notifyDataSetChanged();
            // The search box is a header of the list, so while a search runs the list stays shown,
            // even when nothing matches, and the empty view stays hidden.
            mListView.setEmptyView(TextUtils.isEmpty(mSearchTerm) ? mEmptyViewGroup : null);
            if (!TextUtils.isEmpty(mSearchTerm)) {
                mEmptyViewGroup.setVisibility(View.GONE);
            }
            refreshCalendar();
            // Only a state not cleared by a filter or search change is reapplied, restoring the
            // scroll position from before onPause.
            if (state != null) {
                mListView.onRestoreInstanceState(state);
            }
        }
    }

    private void refreshCategories()
    {
        queryEventGroups();
        // Tells the spinner adapter to rebuild its rows; getCount and getDropDownView read the
        // freshly sorted group and icon lists.
        if (mEventGroupArrayList != null && mEventCategoriesAdapter != null)
            mEventCategoriesAdapter.notifyDataSetChanged();
    }

    public void queryEventGroups() {
        // A new icon list is built on every call so its indices match the group list loaded just
        // below.
        mEventGroupImages = new ArrayList<String>();
        PandaDbHelper dbHelper = getPandaDbHelper();
        if (dbHelper != null) {
            try {
                mEventGroupArrayList = dbHelper.getEventGroupDao().getNonEmptyGroups();
                if (mEventGroupArrayList!= null && mEventGroupArrayList.size() > 0) {
                    // Sorted by name with String.compareTo, which is case-sensitive, so names
                    // starting with a capital letter come before lowercase ones.
                    Collections.sort(mEventGroupArrayList, new Comparator<EventGroup>() {
                        @Override
                        public int compare(EventGroup e1, EventGroup e2) {
                            return e1.name.compareTo(e2.name);
                        }
                    });
                }
                for (EventGroup eventGroup : mEventGroupArrayList) {
                    String iconUrl = eventGroup.category != null ? eventGroup.category.filterIconUrl: null;
                    mEventGroupImages.add(iconUrl);
                }
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void queryEvents() {
        // Fresh collections every call; if there is no helper or the query throws, the fields end
        // up holding these, empty or partly filled, rather than the previous results.
        List<EventDate> eventDates = new ArrayList<>();
        Map<Integer, Event> events = new HashMap<>();

        PandaDbHelper dbHelper = getPandaDbHelper();
        if (dbHelper != null) {
            try {
                QueryBuilder<Event, Integer> eventQuery = dbHelper.getEventDao().queryBuilder();

                // restrict to the current section
                QueryBuilder<TTSection, Integer> sectionQuery = dbHelper.getSectionDao().queryBuilder();
                // Joins Event to the section table so only events of PandaDbHelper.sectionId are
                // returned.
                sectionQuery.where().eq("id", PandaDbHelper.sectionId);
                eventQuery.join(sectionQuery);

                if (mSelectedEventGroup != null) {
                    QueryBuilder<EventGroupLink, Integer> groupLinkQuery = dbHelper.getEventGroupLinkDao()
                            .queryBuilder();
                    groupLinkQuery.where().eq("group", mSelectedEventGroup._id);
                    // distinct() collapses duplicate event rows that the join through group links
                    // could otherwise produce.
                    eventQuery.distinct().join(groupLinkQuery);
                }
                Where<Event, Integer> where = null;
                // Search matches either the name or the address, with the term wrapped in %
                // wildcards. SelectArg passes it as a bound argument instead of pasting it into
                // the SQL text.
                if (mSearchTerm != null && !TextUtils.isEmpty(mSearchTerm)) {
                    where = eventQuery.where();
                    where.like("name", new SelectArg("%" + mSearchTerm + "%"));
                    where.or();
                    where.like("addressString", new SelectArg("%" + mSearchTerm + "%"));
                }
                // ORMLite's no-argument or()/and() combine the clauses on either side in order, so
                // with both filters the result is (name LIKE or address LIKE) AND isFavorite.
                if (isFavoritesSelected) {
                    if (where == null) {
                        where = eventQuery.where();
                    } else {
                        where.and();
                    }
                    where.eq("isFavorite", true);
                }
                List<Event> eventList = eventQuery.query();

                QueryBuilder<EventDate, Integer> eventDatesQuery = dbHelper.getEventDateDao().queryBuilder();
                // Joining the already-filtered event query restricts dates to the matched events;
                // ascending start time gives the list its chronological order.
                eventDatesQuery.join(eventQuery);
                eventDatesQuery.orderBy("starttime", true);
                eventDates = eventDatesQuery.query();

                EventDaoImpl eventDao = dbHelper.getEventDao();
                // Attaches each event's places and indexes the event by _id for the adapter's
                // lookups.
                for (Event event: eventList) {
                    event.eventPlaces = eventDao.getEventPlaces(event);
                    events.put(event._id, event);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        mEvents = events;
        mEventDates = eventDates;
    }

    @Subscribe
    public void databaseContentUpdate (final DatabaseContentUpdatedEvent event) {
        // Bus events can arrive while the fragment is not attached and its views are unusable, so
        // the refresh is skipped then.
        if (isAdded()) {
            refreshData();
        }
    }

    private Bitmap tryLoadFromResources(String imgURL) {
        // Assets are tried first. Only the all-events, favorites and magnifier names fall back to
        // bundled drawables, so a category icon missing from assets yields null and the row shows
        // no icon.
        Bitmap bitmap = PandaImageHandler.tryGetBitmapFromAssets(getActivity(), imgURL);
        if (bitmap == null && imgURL.equals(SPINNER_ITEM_ALL_ICON_NAME)) {
            bitmap = BitmapFactory.decodeResource(getResources(), MainActivity.ResourceNamed("@drawable/icon_all_events"));
        }

        if (bitmap == null && imgURL.equals(SPINNER_ITEM_FAV_ICON_NAME)) {
            bitmap = BitmapFactory.decodeResource(getResources(), MainActivity.ResourceNamed("@drawable/icon_favorites_events"));
        }

        if (bitmap == null && imgURL.equals(SEARCH_ICON_NAME)) {
            bitmap = BitmapFactory.decodeResource(getResources(), MainActivity.ResourceNamed("@drawable/icon_magnifier"));
        }
        return bitmap;
    }

    @Override
    public void onPause() {
        // Saves the list scroll position here, which refreshData restores on the next resume
        // unless a filter change clears it first.
        state = mListView.onSaveInstanceState();
        super.onPause();
    }

    /**
     * Drop-down adapter for the toolbar filter: row 0 holds All and Favorites, and each later row
     * holds two groups side by side.
     */
    private class EventCategoriesAdapter extends BaseAdapter implements SpinnerAdapter {
        private Context mContext;
        private SpinnerOnClickListener listener;

        EventCategoriesAdapter(Context context) {
            mContext = context;
            listener = new SpinnerOnClickListener();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Closed spinner face: one layout with the fonted title text and the arrow icon. It is
            // inflated once and reused, whatever the position.
            if (null == convertView) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.spinner_title_one_row, null);
                TextView filterTextView = (TextView) convertView.findViewById(R.id.spinner_title);
                PandaFontHelper.setFontToTextView(getActivity(), filterTextView, PandaFontHelper.FontKind.REGULAR);

                ImageView spinnerArrow = (ImageView) convertView.findViewById(R.id.spinner_arrow_image);

                Drawable imageDrawable = PandaImageHandler.tryGetDrawableFromDrawables(getActivity(), SPINNER_ARROW_ICON_NAME);
                if (imageDrawable != null) {
                    spinnerArrow.setImageDrawable(imageDrawable);
                }
            }


            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Inflated fresh for every position without reusing convertView, so selection,
            // visibility and listener state never leak between rows.
            View view = LayoutInflater.from(mContext).inflate(R.layout.spinner_row_two_columns, null);

            TextView left = (TextView) view.findViewById(R.id.spinner_item_left);
            TextView right = (TextView) view.findViewById(R.id.spinner_item_right);
            View divider = view.findViewById(R.id.spinner_item_divider);

            PandaFontHelper.setFontToTextView(getActivity(), left, PandaFontHelper.FontKind.REGULAR);
            PandaFontHelper.setFontToTextView(getActivity(), right, PandaFontHelper.FontKind.REGULAR);

            if (position == 0) {
                // The first row gets a striped background to set the fixed All/Favorites choices
                // apart from the group rows.
                view.setBackground(getResources().getDrawable(R.drawable.striped_background));
                left.setText(getString(R.string.all_events));
                Bitmap btmLeft = tryLoadFromResources(SPINNER_ITEM_ALL_ICON_NAME);
                if (btmLeft != null) {
                    left.setCompoundDrawablesWithIntrinsicBounds(new
                            BitmapDrawable(getResources(), btmLeft), null, null, null);
                }
                left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        title.setText(R.string.all_events);
                        mSelectedEventGroup = null;
                        isFavoritesSelected = false;
                        // Drops the saved scroll position and defers the reload until the popup's
                        // closing animation ends.
                        state = null;
                        isRefreshPending = true;
                        closePopup();
                    }
                });

                right.setText(getString(R.string.Favorites));
                Bitmap btmRight = tryLoadFromResources(SPINNER_ITEM_FAV_ICON_NAME);
                if (btmRight != null) {
                    right.setCompoundDrawablesWithIntrinsicBounds(new
                            BitmapDrawable(getResources(), btmRight), null, null, null);
                }
                right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        title.setText(R.string.Favorites);
                        mSelectedEventGroup = null;
												isFavoritesSelected = true;
                        state = null;
                        isRefreshPending = true;
                        closePopup();
                    }
                });
                divider.setVisibility(View.VISIBLE);
								//select on first position
								if(mSelectedEventGroup == null) {
									if (isFavoritesSelected) {
										right.setSelected(true);
									} else {
										left.setSelected(true);
									}
								}
            } else {
                // Row n after the first holds groups 2(n-1) and 2(n-1)+1. For example, with five
                // groups, row 3 gets leftId 4 and rightId 5, which is past the list, so the right
                // cell is hidden.
                int leftId = (position - 1) * 2;
                int rightId = leftId + 1;

                EventGroup leftGroup = mEventGroupArrayList.get(leftId);
                left.setText(leftGroup.name);
                // The group index is stored as a string tag; SpinnerOnClickListener parses it back
                // to find the group.
                left.setTag(String.valueOf(leftId));

                // Guards against the icon list being shorter than the group list.
                if (leftId < mEventGroupImages.size()) {
                    String iconURL = mEventGroupImages.get(leftId);
                    if (iconURL != null) {
                        Bitmap btmLeft = tryLoadFromResources(iconURL);
                        if (btmLeft != null) {
                            left.setCompoundDrawablesWithIntrinsicBounds(new
                                    BitmapDrawable(getResources(), btmLeft), null, null, null);
                        }
                    }
                }

                left.setOnClickListener(listener);
                // Compares by _id because the group lists are reloaded, so the selected object
                // need not be the same instance.
                if (mSelectedEventGroup != null && mSelectedEventGroup._id == leftGroup._id)
                    left.setSelected(true);

                if (rightId < mEventGroupArrayList.size()) {
                    EventGroup rightGroup = mEventGroupArrayList.get(rightId);
                    right.setText(rightGroup.name);
                    right.setTag(String.valueOf(rightId));

                    if (rightId < mEventGroupImages.size()) {
                        String iconURL = mEventGroupImages.get(rightId);
                        if (iconURL != null) {
                            Bitmap btmRight = tryLoadFromResources(iconURL);
                            if (btmRight != null) {
                                right.setCompoundDrawablesWithIntrinsicBounds(new
                                        BitmapDrawable(getResources(), btmRight), null, null, null);
                            }
                        }
                    }

                    right.setOnClickListener(listener);

                    if (mSelectedEventGroup != null && mSelectedEventGroup._id == rightGroup._id)
                        right.setSelected(true);
                }
                else {
                    right.setVisibility(View.INVISIBLE);
                }

                // The divider is hidden on rows that have more groups after their right cell. On
                // the last row, for example right index 3 of four groups (3 < 3 is false), it is
                // left as the layout sets it.
                if (rightId < mEventGroupArrayList.size() - 1) {
                    divider.setVisibility(View.GONE);
                }
            }

            return view;
        }

        private void closePopup() {
            // Closes the popup from a cell click; the pending refresh then runs from the dismissal
            // listener's animation end.
            mSpinner.onDetachedFromWindow();
        }

        @Override
        public int getCount() {
            // One row per pair of groups, rounded up, plus row 0 for All/Favorites. For example,
            // five groups give 5/2 + 1 = 3 pair rows and a count of 4; four groups give 2 + 1 = 3.
            int i = 0;
            if (mEventGroupArrayList.size() % 2 == 0) {
                i = mEventGroupArrayList.size()/2;
            }
            else {
                i = mEventGroupArrayList.size()/2 + 1;
            }
            return i + 1;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry two choices each and clicks are handled per cell, so no single item backs
            // a position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class SpinnerOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // The tag was set in getDropDownView as the group's index in mEventGroupArrayList.
                int position = Integer.parseInt(v.getTag().toString());
                if (position < mEventGroupArrayList.size()) {
                    // Picking a group turns favorites off, updates the toolbar title and schedules
                    // the reload for after the popup closes.
                    mSelectedEventGroup = mEventGroupArrayList.get(position);
                    isFavoritesSelected = false;
                    title.setText(mSelectedEventGroup.name);
                    state = null;
                    isRefreshPending = true;
                }
                else {
                    // An index past the list clears the filters without setting isRefreshPending,
                    // so no reload follows the close.
                    mSelectedEventGroup = null;
                    isFavoritesSelected = false;
                }
                closePopup();
            }
        }
    }
}
