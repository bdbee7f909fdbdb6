/*
 * DAO for EventGroup with one query that finds the groups that have events in the current section.
 * It chains joins from the groups through EventGroupLink and Event to TTSection, filtered on
 * PandaDbHelper.sectionId.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class EventGroupDaoImpl extends BaseDaoImpl<EventGroup, Integer> {

    public EventGroupDaoImpl(ConnectionSource connectionSource, Class<EventGroup> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The groups linked to at least one event of the current section. */
    public List<EventGroup> getNonEmptyGroups() throws SQLException {
        Dao<TTSection, Integer> sectionDao = DaoManager.createDao(getConnectionSource(), TTSection.class);
        Dao<Event, Integer> eventDao = DaoManager.createDao(getConnectionSource(), Event.class);
        Dao<EventGroupLink, Integer> linkDao = DaoManager.createDao(getConnectionSource(), EventGroupLink.class);
        QueryBuilder<TTSection, Integer> sections = sectionDao.queryBuilder();
        // SelectArg binds the section id as a query parameter; sectionId must already be set,
        // which the PandaConfiguration constructor does when it reads the settings.
        sections.where().eq("id", new SelectArg(PandaDbHelper.sectionId));
        QueryBuilder<EventGroupLink, Integer> links = linkDao.queryBuilder().join(eventDao.queryBuilder().join(sections));
        // distinct keeps a group that is linked to several matching events from appearing more
        // than once.
        return queryBuilder().distinct().join(links).query();
    }
}
