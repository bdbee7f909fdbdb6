/*
 * Favourite-places map: it replaces only the place query of GroupMapFragment, which still does the
 * drawing, fitting and clustering. The query takes places flagged isFavorite and joins them to the
 * section whose id is PandaDbHelper.sectionId.
 */
package com.pelretec.evp;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.TTSection;

import java.sql.SQLException;
import java.util.List;

/** Online map of the favourite places of the current section. */
public class FavouriteMapFragment extends GroupMapFragment {

    public static FavouriteMapFragment newInstance() {
        return new FavouriteMapFragment();
    }

    @Override
    protected List<Place> getPlaces() throws SQLException {
        // The section builder only filters; join adds its where clause to the place query.
        QueryBuilder<TTSection, Integer> section = getPandaDbHelper().getSectionDao().queryBuilder();
        section.where().eq("id", new SelectArg(PandaDbHelper.sectionId));
        QueryBuilder<Place, Integer> places = getPandaDbHelper().getPlaceDao().queryBuilder();
        places.where().eq("isFavorite", new SelectArg(true));
        return places.join(section).query();
    }
}
