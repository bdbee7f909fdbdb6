/*
 * Loads the place named by the auto-id argument and shows its name, tags and default image; a
 * database failure skips the rest of that filling. The favourite button is shown and wired only
 * when the configuration enables place favouriting. A tap flips isFavorite, writes the place back
 * and posts DatabaseContentUpdatedEvent on the database event bus.
 */
package com.pelretec.evp.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.Place;

import java.sql.SQLException;

import net.triptale.base.R;

/**
 * Shows one place (extra content_autoid): its name, default image and tags, and a favourite
 * toggle when place favouriting is on.
 */
public class ViewPlaceActivity extends PandaFragmentActivity {

    private Place mPlace;
    private Button mFavoriteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_place);
        try {
            mPlace = getPandaDbHelper().getPlaceDao().queryForId(getAutoIdArgument());
            setupToolbar(mPlace.name);
            ((TextView) findViewById(R.id.view_place_name)).setText(mPlace.name);
            ((TextView) findViewById(R.id.view_place_tags)).setText(mPlace.tags);

            ImageView imageView = (ImageView) findViewById(R.id.view_place_image);
            Image image = mPlace.getDefaultImage(getPandaDbHelper());
            // A missing image or a missing URL gets the no-image placeholder.
            if (image == null || image.imageUrl == null) {
                imageView.setImageResource(R.drawable.placeholder_thumb_noimg);
            } else {
                // A bundled drawable wins over the image host.
                Drawable drawable = PandaImageHandler.tryGetDrawableFromDrawables(this, image.imageUrl);
                // Assets are not tried here; a miss goes straight to the image host with crop mode
                // lfill at the app's maximum image width.
                if (drawable != null)
                    imageView.setImageDrawable(drawable);
                else
                    PandaImageHandler.tryDisplayFromCloudinary(image.imageUrl, imageView, "lfill",
                            PandaUtility.getMaxImageWidthForCloudinary(this), 0, null, true);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mFavoriteButton = (Button) findViewById(R.id.view_place_favorite_button);
        // When favouriting is off, the button keeps the layout's visibility and gets no listener.
        if (PandaConfiguration.getInstance(this).isPlaceFavoritingEnabled()) {
            mFavoriteButton.setVisibility(View.VISIBLE);
            showFavorite();
            mFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped in memory, then persisted, and showFavorite relabels
                    // from the in-memory value.
                    mPlace.isFavorite = !mPlace.isFavorite;
                    try {
                        getPandaDbHelper().getPlaceDao().update(mPlace);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Posted so that subscribers to the bus can reload.
                    getPandaDbEventBus().post(new DatabaseContentUpdatedEvent());
                    showFavorite();
                }
            });
        }
    }

    private void showFavorite() {
        mFavoriteButton.setText(mPlace.isFavorite ? R.string.remove_favorite : R.string.add_favorite);
    }
}
