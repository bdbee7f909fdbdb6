/*
 * Adapter for a horizontal strip of dates. refreshCalendar replaces the list, and onBindViewHolder
 * labels each cell with its weekday and day number, marking it selected when it equals
 * mSelectedDate. A tap stores the tapped date, rebinds every cell and tells the listener.
 * Selection is compared with Date.equals, so it matches only the exact same instant.
 */
package com.pelretec.evp.fragments;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.triptale.base.R;

/**
 * The horizontal date strip of the events list: one cell a day (day of week and day number), the
 * selected one marked selected.
 */
public class CalendarArrayAdapter extends RecyclerView.Adapter<CalendarArrayAdapter.DateViewHolder> {

    public interface CalendarListener {
        void calendarDateSelected(Date date);
    }

    private LayoutInflater mInflater;
    private CalendarListener mListener;
    private LinearLayoutManager mLayoutManager;
    private List<Date> mDates = new ArrayList<>();
    private Date mSelectedDate;
    /**
     * Short weekday and unpadded day of month in the default locale, for example Tue and 5.
     */
    private SimpleDateFormat mDayOfWeekFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    private SimpleDateFormat mDayFormat = new SimpleDateFormat("d", Locale.getDefault());

    public CalendarArrayAdapter(Context context, CalendarListener listener, LinearLayoutManager layoutManager) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mLayoutManager = layoutManager;
    }

    /**
     * Keeps the given list itself and redraws every cell.
     */
    public void refreshCalendar(List<Date> dates) {
        mDates = dates;
        notifyDataSetChanged();
    }

    /**
     * Does not redraw; the caller must refresh the strip for the new mark to show.
     */
    public void setCurrentlySelectedDate(Date date) {
        mSelectedDate = date;
    }

    /**
     * -1 when the selected date is not in the strip.
     */
    public int getCurrentlySelectedPosition() {
        // indexOf uses equals, so a date on the right day but at another time of day gives -1.
        return mDates.indexOf(mSelectedDate);
    }

    /**
     * Scrolling is done by the layout manager passed to the constructor.
     */
    public void scrollToPosition(int position) {
        mLayoutManager.scrollToPosition(position);
    }

    @Override
    public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final DateViewHolder holder = new DateViewHolder(mInflater.inflate(R.layout.listitem_calendar_date, parent, false));
        // A tap selects the cell and tells the listener.
        holder.itemView.setOnClickListener(v -> {
            mSelectedDate = mDates.get(holder.getAdapterPosition());
            // Rebinding every cell clears the mark on the previously selected one.
            notifyDataSetChanged();
            mListener.calendarDateSelected(mSelectedDate);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(DateViewHolder holder, int position) {
        Date date = mDates.get(position);
        holder.dayOfWeek.setText(mDayOfWeekFormat.format(date));
        holder.dayNumber.setText(mDayFormat.format(date));
        holder.itemView.setSelected(date.equals(mSelectedDate));
    }

    @Override
    public int getItemCount() {
        return mDates.size();
    }

    static class DateViewHolder extends RecyclerView.ViewHolder {
        TextView dayOfWeek;
        TextView dayNumber;

        DateViewHolder(View view) {
            super(view);
            dayOfWeek = (TextView) view.findViewById(R.id.calendar_day_of_week);
            dayNumber = (TextView) view.findViewById(R.id.calendar_day_number);
        }
    }
}
