/*
 * Loads the event named by the auto-id argument and fills its screen from the database: toolbar
 * and name, default image, its dates in start order and its place names. All of that filling sits
 * in one try block, so a database failure skips the rest and leaves those views as the layout has
 * them. The favourite button flips the event's isFavorite flag, writes the event back and posts
 * DatabaseContentUpdatedEvent on the database event bus.
 */
package com.pelretec.evp.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.EventDate;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.triptale.base.R;

/**
 * Shows one event (extra content_autoid): name, default image, dates, places and a favourite
 * toggle.
 */
public class EventActivity extends PandaFragmentActivity {

    private Event mEvent;
    private Button mFavoriteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        PandaDbHelper dbHelper = getPandaDbHelper();
        try {
            mEvent = dbHelper.getEventDao().queryForId(getAutoIdArgument());
            setupToolbar(mEvent.name);
            ((TextView) findViewById(R.id.event_name)).setText(mEvent.name);

            ImageView imageView = (ImageView) findViewById(R.id.event_image);
            Image image = mEvent.getDefaultImage(dbHelper);
            if (image == null) {
                imageView.setImageResource(R.drawable.placeholder_thumb);
            } else {
                // Bundled drawable or asset first, else the image host.
                Drawable drawable = PandaImageHandler.tryGetDrawableFromDrawables(this, image.imageUrl);
                // Sources are tried in order: bundled drawable, then asset, then the image host.
                // The host loads straight into the view with crop mode lfill at the app's maximum
                // image width.
                if (drawable == null) drawable = PandaImageHandler.tryGetDrawableFromAssets(this, image.imageUrl);
                if (drawable != null)
                    imageView.setImageDrawable(drawable);
                else
                    PandaImageHandler.tryDisplayFromCloudinary(image.imageUrl, imageView, "lfill",
                            PandaUtility.getMaxImageWidthForCloudinary(this), 0, null, true);
            }

            // Full date with a short time, in the current locale.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
            String timezone = PandaConfiguration.getInstance(this).timezoneForEvents();
            // An empty or missing configured timezone leaves the device default in place.
            if (!TextUtils.isEmpty(timezone)) dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
            List<String> dates = new ArrayList<>();
            // Only this event's dates, sorted by starttime ascending, one formatted line each.
            for (EventDate date : dbHelper.getEventDateDao().queryBuilder().orderBy("starttime", true)
                    .where().eq("event", mEvent._id).query()) {
                dates.add(dateFormat.format(date.startTime));
            }
            ((TextView) findViewById(R.id.event_dates)).setText(TextUtils.join("\n", dates));

            List<String> places = new ArrayList<>();
            for (Place place : dbHelper.getEventDao().getEventPlaces(mEvent)) {
                places.add(place.name);
            }
            ((TextView) findViewById(R.id.event_places)).setText(TextUtils.join("\n", places));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mFavoriteButton = (Button) findViewById(R.id.event_favorite_button);
        showFavorite();
        mFavoriteButton.setOnClickListener(v -> {
            // The flag is flipped in memory first, and showFavorite later reads that in-memory
            // value for the label.
            mEvent.isFavorite = !mEvent.isFavorite;
            try {
                getPandaDbHelper().getEventDao().update(mEvent);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Posted so that subscribers to the bus can reload.
            getPandaDbEventBus().post(new DatabaseContentUpdatedEvent());
            showFavorite();
        });
    }

    private void showFavorite() {
        mFavoriteButton.setText(mEvent.isFavorite ? R.string.remove_favorite : R.string.add_favorite);
    }
}
