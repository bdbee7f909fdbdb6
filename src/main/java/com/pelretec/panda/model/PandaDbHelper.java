/*
 * Opens the SQLite database "panda.db" at schema version 1 and owns its tables. onCreate creates
 * every table listed in TABLES, and onUpgrade drops them all and recreates them, so a version
 * change discards the stored content. The typed getters hand out ORMLite DAOs, including the
 * custom classes for entities whose daoClass names one. sectionId is static shared state read by
 * queries such as EventGroupDaoImpl.getNonEmptyGroups.
 */
package com.pelretec.panda.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database "panda.db". DAOs come from getDao, which caches them in DaoManager.
 */
public class PandaDbHelper extends OrmLiteSqliteOpenHelper {

    /** The section whose content is shown; set from the settings. */
    public static int sectionId;

    /**
     * A new entity needs an entry here, or onCreate never creates its table and onUpgrade never
     * drops it.
     */
    private static final Class<?>[] TABLES = {TTSection.class, Image.class, Place.class,
            PlaceGroup.class, PlaceGroupLink.class, Route.class, EventCategory.class, Event.class,
            EventDate.class, EventGroup.class, EventGroupLink.class};

    public PandaDbHelper(Context context) {
        super(context, "panda.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // A failing create throws at once, so the tables listed before it exist and the rest
            // are missing.
            for (Class<?> table : TABLES) TableUtils.createTable(connectionSource, table);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The flag true ignores errors, so an absent table is skipped instead of ending the
            // upgrade.
            for (Class<?> table : TABLES) TableUtils.dropTable(connectionSource, table, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Rebuilds the empty schema after every table has been dropped.
        onCreate(db, connectionSource);
    }

    public Dao<TTSection, Integer> getSectionDao() throws SQLException { return getDao(TTSection.class); }

    public Dao<Image, Integer> getImageDao() throws SQLException { return getDao(Image.class); }

    /**
     * getDao returns the DAO class named in the entity's annotation, which is why the result can
     * be typed as PlaceDaoImpl here.
     */
    public PlaceDaoImpl getPlaceDao() throws SQLException { return getDao(Place.class); }

    public PlaceGroupDaoImpl getPlaceGroupDao() throws SQLException { return getDao(PlaceGroup.class); }

    public Dao<PlaceGroupLink, Integer> getPlaceGroupLinkDao() throws SQLException { return getDao(PlaceGroupLink.class); }

    public Dao<Route, Integer> getRouteDao() throws SQLException { return getDao(Route.class); }

    public EventDaoImpl getEventDao() throws SQLException { return getDao(Event.class); }

    public Dao<EventDate, Integer> getEventDateDao() throws SQLException { return getDao(EventDate.class); }

    public EventGroupDaoImpl getEventGroupDao() throws SQLException { return getDao(EventGroup.class); }

    public Dao<EventGroupLink, Integer> getEventGroupLinkDao() throws SQLException { return getDao(EventGroupLink.class); }
}
