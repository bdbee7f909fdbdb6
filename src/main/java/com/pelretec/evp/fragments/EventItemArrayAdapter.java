/*
 * Builds a day-grouped list of event times for an Android list view. setEventDateList flattens
 * EventDate entries into one row list, inserting a header row each time the calendar day changes.
 * getView draws each row as either a day header or an event row. Header positions are kept in a
 * date-to-position map, so callers can jump to a day with getPositionOfDate or read the day of any
 * row with getDateAtPosition. Event rows look up their Event by id in the map passed to
 * setEventDateList, and the list stays empty until that method is called.
 */
package com.pelretec.evp.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.EventDate;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.triptale.base.R;

public class EventItemArrayAdapter extends BaseAdapter implements GoogleApiClient.ConnectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener{

    private LayoutInflater mInflater;
    /**
     * Computed once in the constructor and passed as the requested width for every Cloudinary
     * image load.
     */
    private int imageWidth;

    /**
     * Flat row list backing the adapter; header and event rows are interleaved in display order,
     * and each index is an adapter position.
     */
    private List<EventListItem> mEventListItems = new ArrayList<>();
    /**
     * Events keyed by event id; getView looks each row up by eventDate.event._id, so a row whose
     * event is absent shows only its date.
     */
    private Map<Integer,Event> mEvents;
    /**
     * Maps a day truncated to local midnight to the position of its header row; a lookup key must
     * be truncated the same way to match.
     */
    private Map<Date, Integer> mDatePositions = new HashMap<>();

    private Context mContext;
    /**
     * Event-row format, chosen as 12- or 24-hour in the constructor and possibly moved to the
     * configured event time zone.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Header format, kept in the device default time zone, the same zone setEventDateList uses to
     * cut dates to midnight.
     */
    private SimpleDateFormat dateFormatHeader;
    private DisplayImageOptions.Builder options;

    /**
     * getItemViewType maps EVENT to 0 and TIME_LOG to 1; TIME_LOG rows are the day headers.
     */
    public enum EventListItemType {
        TIME_LOG,
        EVENT
    }

    /**
     * The context must be an Activity, because it is cast to get the image width.
     */
    EventItemArrayAdapter(Context context, List<EventDate> eventDates, Map<Integer,Event> events) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        imageWidth = PandaUtility.getMaxImageWidthForCloudinary((Activity) context);

        // 12 or 24 hour?
        DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
        // The system time format is inspected only when it is a SimpleDateFormat; any other
        // DateFormat falls back to the 24-hour pattern.
        if (df instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat) df).toPattern();
            // Any AM/PM marker letter in the system pattern selects 12-hour output, so 15:30 is
            // shown as 3:30 PM.
            if (pattern.contains("a")) {
                // 12 hour - pattern will probably be "hh:mm a"
                dateFormat = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
            }
            else {
                dateFormat = new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault());
            }
        } else {
            dateFormat = new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault());
        }
        PandaConfiguration config = PandaConfiguration.getInstance(mContext);
        String timezone = config.timezoneForEvents();
        // With no configured zone, the event times stay in the device zone.
        if (!TextUtils.isEmpty(timezone)) {
            TimeZone tz = TimeZone.getTimeZone(timezone);
            dateFormat.setTimeZone(tz);
        }

        // Dividing items in the list
        dateFormatHeader = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());

        // Image loading
        options = PandaImageHandler.createBuilderWithPlaceholder();
        // RGB_565 uses two bytes per pixel and no alpha, half the memory of ARGB_8888; EXACTLY
        // scales to the target view size.
        options.bitmapConfig(Bitmap.Config.RGB_565);
        options.imageScaleType(ImageScaleType.EXACTLY);
    }

    /**
     * Rebuilds the rows and the header index from scratch and returns the distinct days in the
     * order they appear. Days are grouped only when consecutive, so eventDates is expected sorted
     * by start time: days A, A, B give rows A-header, A-event, A-event, B-header, B-event, with
     * headers A at 0 and B at 3, and return A, B.
     */
    List<Date> setEventDateList(List<EventDate> eventDates, Map<Integer,Event> eventsList) {
        mEvents = eventsList;

        mEventListItems.clear();
        mDatePositions.clear();
        List<Date> dates = new ArrayList<>();
        Date lastDate = null;
        int position = 0;

        for (EventDate date : eventDates) {
            // Cuts the start time to local midnight so events on the same calendar day compare
            // equal.
            Calendar cal = new GregorianCalendar();
            cal.setTime(date.startTime);
            cal.set( Calendar.HOUR_OF_DAY, 0 );
            cal.set( Calendar.MINUTE, 0 );
            cal.set( Calendar.SECOND, 0 );
            cal.set( Calendar.MILLISECOND, 0 );
            Date dateWithoutTime = cal.getTime();

            if (lastDate == null || !lastDate.equals(dateWithoutTime)) {
                EventListItem dateItem = new EventListItem();
                dateItem.itemType = EventListItemType.TIME_LOG;
                dateItem.date = dateWithoutTime;
                mEventListItems.add(dateItem);
                dates.add(dateWithoutTime);

                // position counts the rows added so far, so it equals this header's index in
                // mEventListItems.
                mDatePositions.put(dateWithoutTime, position);
                lastDate = dateWithoutTime;
                position++;
            }

            EventListItem item = new EventListItem();
            item.itemType = EventListItemType.EVENT;
            item.eventDate = date;
            // Event rows also carry their day, so getDateAtPosition works on any row, not only on
            // headers.
            item.date = dateWithoutTime;
            mEventListItems.add(item);
            position++;
        }

        return dates;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView always has this row's type, because getItemViewType reports the
        // two kinds apart, so its tag holds the matching holder.
        View view = convertView;
        EventListItemViewHolder viewHolder;
        PandaDbHelper dbHelper = ((PandaApplication) mContext.getApplicationContext()).getDbHelper();
        EventListItem item = (EventListItem) getItem(position);

        if (view == null) {
            if (item.itemType == EventListItemType.EVENT) {
                view = mInflater.inflate(R.layout.listitem_event, parent, false);
                viewHolder = new EventListItemViewHolder(mContext, view, EventListItemType.EVENT);
            } else {
                view = mInflater.inflate(R.layout.listitem_event_header, parent, false);
                viewHolder = new EventListItemViewHolder(mContext, view, EventListItemType.TIME_LOG);
            }

            view.setTag(viewHolder);
        } else {
            viewHolder = (EventListItemViewHolder) view.getTag();
        }

        if (item.itemType == EventListItemType.EVENT) {
            EventDate eventDate = item.eventDate;
            // The event is looked up by id in the map given to setEventDateList.
            Event event = mEvents.get(eventDate.event._id);

            if (event != null) {
                try {
                    Image defaultImage = event.getDefaultImage(dbHelper);
                    // Image order: a bundled drawable named by the URL, then an asset file, then a
                    // remote Cloudinary load at imageWidth; with no default image, the placeholder
                    // is shown.
                    if (defaultImage != null) {

                        // Local resources
                        Drawable placeBg = PandaImageHandler.tryGetDrawableFromDrawables(mContext, defaultImage.imageUrl);
                        if (placeBg == null) placeBg = PandaImageHandler.tryGetDrawableFromAssets(mContext, defaultImage.imageUrl);

                        // Or just load images
                        if (placeBg != null) {
                            viewHolder.imageView.setImageDrawable(placeBg);
                        } else {
                            PandaImageHandler.tryDisplayFromCloudinary(defaultImage.imageUrl, viewHolder.imageView, "lfill", imageWidth, 0, options, true);
                        }
                    } else {
                        // showing icon placeholder
                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.placeholder_thumb));
                    }
                } catch (SQLException e) {
                    // A database failure while fetching the image is only logged; the name, place
                    // and date are still filled in.
                    e.printStackTrace();
                }
                viewHolder.nameTextView.setText(event.name);

                // Only the first place is shown; an event with no places clears the field, since a
                // recycled view keeps its old text.
                if (event.eventPlaces.size() > 0) {
                    viewHolder.placeNameTextView.setText(event.eventPlaces.get(0).name);
                } else {
                    viewHolder.placeNameTextView.setText("");
                }

                // Visibility is set both ways because a recycled view may carry the previous row's
                // state.
                if (event.isFavorite) {
                    viewHolder.favoriteImageView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.favoriteImageView.setVisibility(View.GONE);
                }
            }

            // Written even when the event is not found, so every event row shows its start time.
            viewHolder.dateTextView.setText(dateFormat.format(eventDate.startTime));
        } else {
            viewHolder.dateTextView.setText(dateFormatHeader.format(item.date));
        }

        return view;
    }


    @Override
    public int getCount() {
        return mEventListItems.size();
    }

    @Override
    public int getViewTypeCount() {
        // TIME_LOG and EVENT
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Values must stay within 0 to getViewTypeCount() - 1 for ListView recycling to work.
        return mEventListItems.get(position).itemType == EventListItemType.EVENT ? 0 : 1;
    }

    @Override
    public Object getItem(int position) {
        return mEventListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever setEventDateList rebuilds the rows.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows (type 1) cannot be clicked or selected.
        int type = getItemViewType(position);
        if (type == 1) {
            return false;
        }

        return true;
    }

    /**
     * The connection callbacks take no action here.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {

    }

    /**
     * One list row: date is its day at midnight for both kinds, and eventDate is set only on EVENT
     * rows.
     */
    class EventListItem {
        EventListItemType itemType;
        Date date;
        EventDate eventDate;
    }

    /**
     * Caches the child views and applies fonts once per inflated view; a TIME_LOG holder sets only
     * dateTextView, so its other fields stay null.
     */
    private static class EventListItemViewHolder {
        ImageView imageView;
        TextView nameTextView;
        TextView placeNameTextView;
        TextView dateTextView;
        ImageView favoriteImageView;

        private EventListItemViewHolder(Context context, View rootView, EventListItemType type) {
            if (type == EventListItemType.EVENT) {
                imageView = (ImageView) rootView.findViewById(R.id.listitem_event_imageview);

                nameTextView = (TextView) rootView.findViewById(R.id.listitem_event_name_textview);
                PandaFontHelper.setFontToTextView(context, nameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);

                placeNameTextView = (TextView) rootView.findViewById(R.id.listitem_event_place_name_textview);
                PandaFontHelper.setFontToTextView(context, placeNameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);

                dateTextView = (TextView) rootView.findViewById(R.id.listitem_event_date_textview);
                PandaFontHelper.setFontToTextView(context, dateTextView, PandaFontHelper.FontKind.MEDIUM);

                favoriteImageView = (ImageView) rootView.findViewById(R.id.listitem_event_favorite_imageview);
            } else {
                dateTextView = (TextView) rootView.findViewById(R.id.event_header_date);
                PandaFontHelper.setFontToTextView(context, dateTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
            }
        }
    }

    /**
     * Returns -1 when no header matches, for example a date not cut to midnight or a day absent
     * from the last list.
     */
    int getPositionOfDate(Date date) {
        Integer position = mDatePositions.get(date);
        return position != null ? position : -1;
    }

    /**
     * Returns null for any position outside the list; otherwise it returns the day that row
     * belongs to.
     */
    Date getDateAtPosition(int positionFrom) {
        Date date = null;
        if (positionFrom >= 0 && positionFrom < mEventListItems.size()) {
            EventListItem firstVisibleItem = mEventListItems.get(positionFrom);
            date = firstVisibleItem.date;
        }

        return date;
    }
}
