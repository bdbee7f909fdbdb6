/*
 * ORMLite DAO for Place, keyed by Integer. queryForAllActive filters on the active column, binds
 * the value through a SelectArg and returns each matching row in no set order.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class PlaceDaoImpl extends BaseDaoImpl<Place, Integer> {

    public PlaceDaoImpl(ConnectionSource connectionSource, Class<Place> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Place> queryForAllActive() throws SQLException {
        return queryBuilder().where().eq("active", new SelectArg(true)).query();
    }
}
