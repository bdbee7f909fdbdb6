/*
 * Static helpers that turn an image name into a bitmap or drawable from several sources. The
 * sources are bundled assets chosen for the screen density, drawable resources looked up by name,
 * remote images through CloudinaryImageLoader or the shared Universal Image Loader, and header
 * bitmaps held by block settings. The asset and map-marker lookups go through PandaUtility to pick
 * the density-specific file. The remote-display methods share option builders that add a fade-in
 * plus memory and disc caching. setCloudinaryAttributes turns width, height and crop mode into the
 * attribute map that the Cloudinary calls take.
 */
package com.pelretec.panda;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.blockSettings.PandaPlacesBlockSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.triptale.base.R;

public class PandaImageHandler {

    /**
     * Shared result slot for the listener in tryLoadFromCloudinary. That method's class lock stops
     * concurrent calls from overwriting each other's result.
     */
    private static Bitmap resultBitmap;

    /**
     * Wraps the asset bitmap in a BitmapDrawable built with the context's resources. Returns null
     * when the asset can't be loaded.
     */
    public static Drawable tryGetDrawableFromAssets(Context context, String imgURL){
        Drawable imageData = null;

        Bitmap bitmapFromAssets = tryGetBitmapFromAssets(context,imgURL);

        if (bitmapFromAssets != null){
            imageData = new BitmapDrawable(context.getResources(), bitmapFromAssets);
        }

        return imageData;

    }

    public static Bitmap tryGetBitmapFromAssets(Context context, String imgURL){

        Bitmap bitmapResult = null;
        String filename = imgURL;

        // Filenames without an explicit density suffix are mapped to the current density
        if(!filename.contains("@3x") && !filename.contains("@2x")) {
            filename = PandaUtility.assetFilenameForCurrentDensity(context.getApplicationContext(), PandaUtility.getFormattedImageFilename(imgURL));
        }

            // The density lookup can return null, in which case no asset is opened and the method
            // returns null.
            if (filename != null) {
                AssetManager assetManager = context.getAssets();

                try {

                    InputStream iStream = assetManager.open(filename);
                    bitmapResult = BitmapFactory.decodeStream(iStream);
                    iStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        return bitmapResult;
    }

    public static BitmapDescriptor tryGetBitmapDescriptorFromAssets(Context context, String mapMarkerFilename){
        BitmapDescriptor bitmapDescriptorResult = null;
        String adjusted = PandaUtility.assetFilenameForCurrentDensity(context.getApplicationContext(), PandaUtility.getFormattedImageFilename(mapMarkerFilename));

        if (adjusted != null){
            bitmapDescriptorResult = BitmapDescriptorFactory.fromAsset(adjusted);
        }

        return bitmapDescriptorResult;
    }

    public static Drawable tryGetDrawableFromDrawables(Context context, String imgURL){
        Field[] drawables = R.drawable.class.getFields();
        Drawable drawableResult = null;
        // The name is taken after the last slash and before the last dot, so "icons/star.png"
        // gives "star". Without a dot, the whole string is used, slashes included.
        int dot = imgURL.lastIndexOf(".");
        int lastPos= imgURL.lastIndexOf("/");

        String drawableResourceName;
        if(dot >= 0){
            drawableResourceName = imgURL.substring(lastPos+1, dot);
        }
        else{
            drawableResourceName=imgURL;
        }

        // Every field is checked by comparing its lowercased name with the extracted name, which
        // is not lowercased, so only a lowercase input can match. A failure on one field is logged
        // and the loop goes on.
        for (Field field : drawables) {

            try {

                if ((field.getName().toLowerCase()).equals(drawableResourceName)) {

                    drawableResult = context.getResources().getDrawable(context.getResources().getIdentifier(drawableResourceName, "drawable", context.getPackageName()));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return drawableResult;
    }

    /**
     * Unlike tryGetDrawableFromDrawables, this strips only the extension and keeps any path, then
     * asks Resources for the id directly. getIdentifier returns 0 when nothing matches.
     */
    public static Bitmap tryGetBitmapFromDrawables(Context context, String imgURL) {
        int dot = imgURL.lastIndexOf(".");
        String drawableResourceName;
        if(dot >= 0) {
            drawableResourceName = imgURL.substring(0, dot);
        } else{
            drawableResourceName = imgURL;
        }
        int identifiedDrawableID = context.getResources().getIdentifier(drawableResourceName, "drawable", context.getPackageName());

        return BitmapFactory.decodeResource(context.getResources(), identifiedDrawableID);
    }

    /**
     * Convenience overload that passes no loading listener.
     */
    public static void tryDisplayFromCloudinary(String imgURL, ImageView imageView, String cropMode, int width, int height, DisplayImageOptions.Builder displayOptions, boolean hasPlaceholders){
        tryDisplayFromCloudinary(imgURL, imageView, cropMode, width, height, displayOptions, hasPlaceholders, null);
    }

    public static void tryDisplayFromCloudinary(String imgURL, ImageView imageView, String cropMode, int width, int height, DisplayImageOptions.Builder displayOptions, boolean hasPlaceholders, ImageLoadingListener listener){
        String cloudinaryName = "triptale";
        Map<String,Object> cloudinaryAttributes = setCloudinaryAttributes(width, height, cropMode);

        DisplayImageOptions.Builder optionsBuilder;
        // A caller-supplied builder wins, and hasPlaceholders is then ignored.
        if (displayOptions == null) {
            if (hasPlaceholders)
                optionsBuilder = createBuilderWithPlaceholder();
            else
                optionsBuilder = createBuilderNoPlaceholder();
        } else {
            optionsBuilder = displayOptions;
        }

        // An empty attribute map is passed as null, so when width, height and crop mode are all
        // unset the loader gets null rather than an empty map.
        CloudinaryImageLoader.getInstance().displayImage(cloudinaryName, imgURL, cloudinaryAttributes.size() > 0 ? cloudinaryAttributes : null, imageView, optionsBuilder.build(), listener);
    }

    /**
     * Without placeholders no options are passed, so the defaults from PandaApplication.onCreate
     * apply, and those do include loading and failure placeholders.
     */
    public static void tryDisplayFromGenericLoader(String websiteImageURL, ImageView imageView, boolean hasPlaceholders) {
        if (hasPlaceholders) {
            DisplayImageOptions.Builder options = createBuilderWithPlaceholder();
            ImageLoader.getInstance().displayImage(websiteImageURL, imageView, options.build());
        } else {
            ImageLoader.getInstance().displayImage(websiteImageURL, imageView);
        }
    }

    /**
     * resultBitmap is cleared first. The return value is whatever onLoadingComplete has stored by
     * the time loadImage returns, and null after a failure or cancel. Calls run one at a time, as
     * they share resultBitmap; the image is loaded on the calling thread.
     */
    public static synchronized Bitmap tryLoadFromCloudinary(String image, String cropMode, int width, int height){
        String cloudinaryName = "triptale";
        resultBitmap = null;

        Map<String,Object> cloudinaryAttributes = setCloudinaryAttributes(width, height, cropMode);

        CloudinaryImageLoader.getInstance().loadImage(cloudinaryName, image, cloudinaryAttributes.size() > 0 ? cloudinaryAttributes : null, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                resultBitmap = bitmap;
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        }, null);

        return resultBitmap;
    }

    /**
     * The settings found for the id must be a PandaPlacesBlockSettings, or the cast throws
     * ClassCastException. Returns null when there are no settings or no header bitmap.
     */
    public static Bitmap tryGetBitmapFromBlockSettings(String blockSettingsID) {
        Bitmap result = null;
        PandaPlacesBlockSettings blockSettings = (PandaPlacesBlockSettings)PandaConfiguration.getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(blockSettingsID);
        if (blockSettings != null)
            if (blockSettings.groupedPlacesHeaderBitmap() != null)
                result = blockSettings.groupedPlacesHeaderBitmap();
        return result;
    }

    /**
     * Only positive sizes and a non-null crop mode are added. For example, width 300, height 0 and
     * crop "fill" give a two-entry map holding width and crop mode.
     */
    public static Map<String,Object> setCloudinaryAttributes (int width, int height, String cropMode){
        Map<String,Object> attributesMap = new HashMap<>();

        if(width>0)
            attributesMap.put("kCloudinaryWidthAttributeName", width);
        if(height>0)
            attributesMap.put("kCloudinaryHeightAttributeName", height);
        if(cropMode != null)
            attributesMap.put("kCloudinaryCropModeAttributeName", cropMode);

        return attributesMap;
    }

    public static DisplayImageOptions.Builder createBuilderNoPlaceholder() {
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.displayer(new FadeInBitmapDisplayer(150, true, true, false));
        optionsBuilder.resetViewBeforeLoading(false);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisc(true);
        return optionsBuilder;
    }

    /**
     * Adds the thumb placeholder for loading and failure but sets no empty-URI image, unlike the
     * application defaults.
     */
    public static DisplayImageOptions.Builder createBuilderWithPlaceholder() {
        DisplayImageOptions.Builder optionsBuilder = createBuilderNoPlaceholder();
        optionsBuilder.showImageOnLoading(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
        optionsBuilder.showImageOnFail(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
        return optionsBuilder;
    }

}
