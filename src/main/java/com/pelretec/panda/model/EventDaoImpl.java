/*
 * DAO for Event, named by Event's daoClass, that adds a lookup wrapping an event's single optional
 * place in a list, the form callers store in Event.eventPlaces.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EventDaoImpl extends BaseDaoImpl<Event, Integer> {

    public EventDaoImpl(ConnectionSource connectionSource, Class<Event> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The event's place as a list; empty when it has none. */
    public List<Place> getEventPlaces(Event event) throws SQLException {
        // A new list on each call, empty when the event has no place.
        List<Place> places = new ArrayList<>();
        if (event.place != null) places.add(event.place);
        return places;
    }
}
