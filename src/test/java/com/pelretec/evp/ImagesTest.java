/*
 * Tests how place cells and event rows get their images: bundled assets, an image host, or a
 * placeholder. Before each test, a 4x3 PNG is written to a temp folder that FileServer serves
 * locally, and that server becomes PandaConfiguration.imageHost; it is stopped after each test.
 * The helpers store Image rows, attach them to places, collect list rows by their name text, and
 * read the resource id a drawable was created from. The last path the server saw shows the width,
 * height and crop parameters each screen asks for.
 */
package com.pelretec.evp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.Place;

import net.triptale.base.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.FileServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Images (issue 11): bundled thumbnails, the image host at the cell's size, and the placeholders. */
public class ImagesTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Shared between serve and stopServer so each test gets its own server.
     */
    private FileServer server;

    @Before
    public void serve() throws Exception {
        // The 4x3 size is distinct from any placeholder, so a 4x3 bitmap proves the served file
        // was decoded.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", folder.newFile("photo.png"));
        server = FileServer.start(folder.getRoot(), 0);
        PandaConfiguration.getInstance(app).imageHost = "http://localhost:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Image image(int id, String url) throws Exception {
        Image image = new Image();
        image._id = id;
        image.imageUrl = url;
        db.getImageDao().create(image);
        return image;
    }

    /**
     * Calls the inherited place helper and then attaches the image; update is needed because the
     * place row was stored before defaultImage was set.
     */
    private void place(int id, String name, String imageUrl) throws Exception {
        Place place = place(id, name, 1, 1, true);
        place.defaultImage = image(id, imageUrl);
        db.getPlaceDao().update(place);
    }

    /**
     * Rows are keyed by their name text; rows without a name view are skipped, and a repeated name
     * keeps only the last row.
     */
    private static Map<String, ImageView> rows(AdapterView<?> list, int nameId, int imageId) {
        Map<String, ImageView> rows = new HashMap<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(nameId) != null)
                rows.put(((TextView) row.findViewById(nameId)).getText().toString(), (ImageView) row.findViewById(imageId));
        }
        return rows;
    }

    private Map<String, ImageView> cells() {
        MainActivity activity = start(MainActivity.class, new Intent());
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        return rows((AdapterView<?>) activity.findViewById(R.id.fragment_places_gridview),
                R.id.staggeredgriditem_place_placename, R.id.staggeredgriditem_place_placeimage);
    }

    private static int resource(ImageView view) {
        // Robolectric's drawable shadow records the resource id the drawable was created from,
        // which tells the placeholders apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void assertLoadedPhoto(final ImageView view) throws Exception {
        // Waits until the loading placeholder is replaced, then checks the bitmap has the served
        // file's 4x3 size.
        waitFor(() -> resource(view) != R.drawable.placeholder_thumb);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals("4x3", bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void placeCellShowsTheBundledThumbTheHostImageAtCellSizeOrTheNoImagePlaceholder() throws Exception {
        // The "images/" path is matched to a bundled resource, so no host request is made for it.
        place(1, "Bundled", "images/placeholder.png");
        place(2, "Hosted", "photo.png");
        place(3, "Bare", 1, 1, true);
        // A name with no file extension also ends up as the plain thumb placeholder.
        place(4, "Undotted", "placeholder");
        Map<String, ImageView> cells = cells();
        assertEquals(R.drawable.placeholder_thumb, resource(cells.get("Bundled")));
        assertEquals(R.drawable.placeholder_thumb, resource(cells.get("Undotted")));
        assertEquals(R.drawable.placeholder_thumb_noimg, resource(cells.get("Bare")));
        assertLoadedPhoto(cells.get("Hosted"));
        // The host is asked for the image at the grid cell's size, 143 by 160, with lfill
        // cropping.
        assertEquals("/photo.png?w=143&h=160&c=lfill", server.lastRequest());
    }

    @Test
    public void loadFromTheHostReturnsTheImage() {
        // The width, height and crop mode go straight into the query string; the bitmap keeps the
        // served 4x3 size, not the requested 30x20.
        Bitmap bitmap = PandaImageHandler.tryLoadFromCloudinary("photo.png", "fill", 30, 20);
        assertEquals("4x3", bitmap.getWidth() + "x" + bitmap.getHeight());
        assertEquals("/photo.png?w=30&h=20&c=fill", server.lastRequest());
    }

    @Test
    public void failedLoadShowsThePlaceholder() throws Exception {
        place(1, "Missing", "missing.png");
        final ImageView view = cells().get("Missing");
        // Keeps the drawable shown while loading, so the wait ends only when the failed load
        // replaces it.
        final Drawable loading = view.getDrawable();
        waitFor(() -> view.getDrawable() != loading);
        assertEquals(R.drawable.placeholder_thumb, resource(view));
        assertEquals("/missing.png?w=143&h=160&c=lfill", server.lastRequest());
    }

    @Test
    public void eventRowShowsTheBundledImageTheHostImageAtScreenWidthOrThePlaceholder() throws Exception {
        // All three events share one fixed start date.
        Date start = new Date(1900000000000L);
        String[][] images = {{"Bundled", "images/image_placeholder.png"}, {"Hosted", "photo.png"}};
        for (int i = 0; i < images.length; i++) {
            Event event = event(i + 1, images[i][0], "Main street", start);
            event.defaultImage = image(i + 1, images[i][1]);
            db.getEventDao().update(event);
        }
        event(3, "Bare", "Main street", start);
        Map<String, ImageView> rows = rows((AdapterView<?>) start(MainActivity.class, new Intent())
                .findViewById(R.id.fragment_events_list_view), R.id.listitem_event_name_textview, R.id.listitem_event_imageview);
        assertEquals(R.drawable.image_placeholder, resource(rows.get("Bundled")));
        // An event with no image gets placeholder_thumb, while the bundled event path maps to
        // image_placeholder.
        assertEquals(R.drawable.placeholder_thumb, resource(rows.get("Bare")));
        assertLoadedPhoto(rows.get("Hosted"));
        // Event images are requested with only a width, 320 here, and no height.
        assertEquals("/photo.png?w=320&c=lfill", server.lastRequest());
    }
}
