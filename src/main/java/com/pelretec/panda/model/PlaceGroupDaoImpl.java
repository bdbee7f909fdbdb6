/*
 * ORMLite DAO for PlaceGroup with two queries. One returns a page of one parent's sub-groups. The
 * other returns the featured places of a set of groups, found by filtering PlaceGroupLink rows and
 * joining Place to them.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PlaceGroupDaoImpl extends BaseDaoImpl<PlaceGroup, Integer> {

    public PlaceGroupDaoImpl(ConnectionSource connectionSource, Class<PlaceGroup> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** Sub-groups of parentId, skipping offset of them; limit -1 means all. */
    public List<PlaceGroup> getGroups(int parentId, int offset, int limit) throws SQLException {
        QueryBuilder<PlaceGroup, Integer> qb = queryBuilder();
        qb.where().eq("parentId", new SelectArg(parentId));
        // Offset only applies together with a limit. getGroups(5, 20, 10) skips 20 sub-groups of
        // group 5 and returns up to the next 10, while getGroups(5, 20, -1) returns all of them.
        // No ordering is set.
        if (limit >= 0) qb.offset((long) offset).limit((long) limit);
        return qb.query();
    }

    /** The places linked as featured to any of the groups, in link order. */
    public List<Place> getFeaturedPlaces(List<PlaceGroup> groups) throws SQLException {
        Dao<PlaceGroupLink, Integer> linkDao = DaoManager.createDao(getConnectionSource(), PlaceGroupLink.class);
        Dao<Place, Integer> placeDao = DaoManager.createDao(getConnectionSource(), Place.class);
        List<SelectArg> groupIds = new ArrayList<>();
        for (PlaceGroup group : groups) groupIds.add(new SelectArg(group._id));
        QueryBuilder<PlaceGroupLink, Integer> links = linkDao.queryBuilder();
        links.where().in("group", groupIds).and().eq("featured", new SelectArg(true));
        links.orderBy("order", true);
        // A place featured in two of the given groups matches two links and comes back twice.
        return placeDao.queryBuilder().join(links).query();
    }
}
