/*
 * Shows the user's favourite places as a screen with a title header, a map preview that does not
 * move, and a list fragment below it. onCreate builds the layout and adds both fragments in one
 * transaction. The map fragment then reports back through onMapAttached, where the preview is
 * locked and any map or marker tap opens the full group map. onStart adds extra colouring for the
 * dark theme. The expand controls switch the description between three lines and full length
 * through the shared mDescriptionTextIsExpanded flag.
 */
package com.pelretec.evp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelretec.evp.fragments.FavoritePlacesFragment;
import com.pelretec.evp.FavouriteMapFragment;
import com.pelretec.evp.GroupMapActivity;
import com.pelretec.evp.GroupMapFragment;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaSupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import net.triptale.base.R;

public class FavoritePlacesActivity extends PandaFragmentActivity implements PandaSupportMapFragment.MapAttachedListener {

    protected GroupMapFragment mMapFragment;
    protected FavoritePlacesFragment mPlaceListFragment;

    protected ScrollView mScrollView;
    protected TextView mNameTextView;
    protected TextView mDescriptionTextView;
    protected ImageButton mExpandButton;
    /**
     * Holds the description state for the toggle: false means collapsed to three lines, true means
     * no line limit; only setDescriptionExpanded changes it.
     */
    protected boolean mDescriptionTextIsExpanded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        setupToolbar(getString(R.string.all_places));

        // The theme flag picks the screen background colour here; onStart adds further dark-theme
        // styling on top of it.
        boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
        int backgroundColorResourceId;
        if (lightTheme) {
            backgroundColorResourceId = R.color.light_theme_background;
        } else {
            backgroundColorResourceId = R.color.dark_theme_background;
        }
        View groupLayout = findViewById(R.id.group_layout);
        groupLayout.setBackgroundResource(backgroundColorResourceId);

        mScrollView = (ScrollView) findViewById(R.id.activity_group_scrollview);
        // Both fragments go into one transaction, so the list and the map are added together by
        // the single commit below.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        mPlaceListFragment = FavoritePlacesFragment.newInstance();

        transaction.replace(R.id.activity_group_listcontainer, mPlaceListFragment);

        // FavouriteMapFragment is held as a GroupMapFragment; registering this activity as the
        // attach listener is what later delivers the GoogleMap to onMapAttached.
        mMapFragment = FavouriteMapFragment.newInstance();
        mMapFragment.setMapFragmentAttachedListener(this);
        mMapFragment.setZoomToBoundsPadding(75);

        transaction.add(R.id.activity_group_mapcontainer, mMapFragment);

        transaction.commit();

        mNameTextView = (TextView) findViewById(R.id.activity_group_name);
        PandaFontHelper.setFontToTextView(this, mNameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
        mNameTextView.setText(getString(R.string.Favorites));

        // One listener serves both the visible expand button and the invisible button over the
        // text area, so tapping either flips the same state.
        View.OnClickListener expandListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDescriptionExpanded(!getDescriptionExpanded());
            }
        };

        mExpandButton = (ImageButton) findViewById(R.id.activity_group_expandbutton);
        mExpandButton.setOnClickListener(expandListener);
        mDescriptionTextView = (TextView) findViewById(R.id.activity_group_description);
        PandaFontHelper.setFontToTextView(this, mDescriptionTextView, PandaFontHelper.FontKind.REGULAR);

        // The description meta row is hidden on this screen; nothing in this activity fills it.
        LinearLayout linearLayoutDescriptionMetaLayout = (LinearLayout) findViewById(R.id.activity_group_description_metalayout);
        linearLayoutDescriptionMetaLayout.setVisibility(View.GONE);

        Button invisibleTextExpandButton = (Button) findViewById(R.id.activity_group_text_expandbutton);
        invisibleTextExpandButton.setOnClickListener(expandListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
        // Only the dark theme needs work here: the list background, a bordered header background
        // and white header text. The light background was already set in onCreate.
        if (!lightTheme) {
            int backgroundColorResourceId = R.color.dark_theme_background;
            mPlaceListFragment.getView().setBackgroundResource(backgroundColorResourceId);
            int backgroundColor = getResources().getColor(backgroundColorResourceId);
            int strokeColor = Color.parseColor("#000000");
            // The inherited generateShape builds the header drawable from the dark background
            // colour and a black stroke colour.
            Drawable backgroundDrawable = generateShape(backgroundColor, backgroundColor, strokeColor, 1, 0f);

            View textContainer = findViewById(R.id.group_text_container);
            // setBackground exists from API 16 (Jelly Bean); older devices fall back to the
            // deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                textContainer.setBackground(backgroundDrawable);
            } else {
                textContainer.setBackgroundDrawable(backgroundDrawable);
            }
            TextView groupName = (TextView) textContainer.findViewById(R.id.activity_group_name);
            groupName.setTextColor(Color.parseColor("#ffffff"));
        }

    }

    /**
     * Applies one state to every part: the button's selected state, a line limit of
     * Integer.MAX_VALUE when expanded or 3 when collapsed, a redraw, and a smooth scroll back to
     * the top of the scroll view.
     */
    protected void setDescriptionExpanded(boolean isExpanded) {
        mDescriptionTextIsExpanded = isExpanded;
        mExpandButton.setSelected(isExpanded);
        mDescriptionTextView.setMaxLines(isExpanded ? Integer.MAX_VALUE : 3);
        mDescriptionTextView.invalidate();
        mScrollView.smoothScrollTo(0, 0);
    }

    protected boolean getDescriptionExpanded() {
        return mDescriptionTextIsExpanded;
    }

    /**
     * Returning false keeps the options menu from being shown at all, so no share item appears
     * unless both conditions hold.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // only show if group sharing and place favoriting are enabled
        if (PandaConfiguration.getInstance(this).activeSharingFeatures().contains(PandaConfiguration.PandaSharingFeatures.PandaSharingFeatureGroup) && PandaConfiguration.getInstance(this).isPlaceFavoritingEnabled()) {
            getMenuInflater().inflate(R.menu.menu_group, menu);
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen; in every case the event still goes on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_share) {
            shareGroup();
        }
        return super.onOptionsItemSelected(item);
    }

    public void shareGroup() {
    }

    @Override
    public void onMapAttached(GoogleMap googleMap) {
        // The embedded map is a static preview: the location button, zoom controls, all gestures
        // and info-window clicks are turned off.
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setAllGesturesEnabled(false);
        googleMap.setOnInfoWindowClickListener(null);

        final GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Any tap opens GroupMapActivity with the fixed content_autoid value -3, whatever
                // point was tapped.
                Intent i = new Intent(FavoritePlacesActivity.this, GroupMapActivity.class);
                i.putExtra("content_autoid", -3);
                startActivity(i);
            }
        };
        googleMap.setOnMapClickListener(onMapClickListener);
        // Marker taps reuse the map-click handler with a null position. Returning true consumes
        // the event, so the map's default marker behaviour (camera move and info window) does not
        // run.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                onMapClickListener.onMapClick(null);
                return true;
            }
        });
    }
}
