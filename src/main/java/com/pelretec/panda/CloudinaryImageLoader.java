package com.pelretec.panda;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Map;

/**
 * Loads images from the image host (the setting imageHost) through the Universal Image Loader.
 * The address is imageHost + "/" + publicId, with the attributes of
 * PandaImageHandler.setCloudinaryAttributes as the query, e.g. "?w=300&h=200&c=fill".
 */
public class CloudinaryImageLoader {

    private static final CloudinaryImageLoader mInstance = new CloudinaryImageLoader();

    /**
     * Attribute names and the query parameters they become.
     */
    private static final String[][] PARAMETERS = {
            {"kCloudinaryWidthAttributeName", "w"},
            {"kCloudinaryHeightAttributeName", "h"},
            {"kCloudinaryCropModeAttributeName", "c"}};

    public static CloudinaryImageLoader getInstance() {
        return mInstance;
    }

    /**
     * cloudName is not part of the address: the image host serves one account.
     */
    public void displayImage(String cloudName, String publicId, Map<String, Object> attributes, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(imageAddress(publicId, attributes), imageView, options, listener);
    }

    /**
     * Loads on the calling thread and tells the listener before it returns.
     */
    public void loadImage(String cloudName, String publicId, Map<String, Object> attributes, ImageLoadingListener listener, ImageSize targetSize) {
        String address = imageAddress(publicId, attributes);
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(address, targetSize);
        if (bitmap != null) {
            listener.onLoadingComplete(address, null, bitmap);
        } else {
            listener.onLoadingFailed(address, null, null);
        }
    }

    /**
     * attributes may be null.
     */
    static String imageAddress(String publicId, Map<String, Object> attributes) {
        StringBuilder address = new StringBuilder(PandaConfiguration.getInstance(PandaApplication.getContext()).imageHost).append('/').append(publicId);
        String separator = "?";
        for (String[] parameter : PARAMETERS) {
            Object value = attributes == null ? null : attributes.get(parameter[0]);
            if (value != null) {
                address.append(separator).append(parameter[1]).append('=').append(value);
                separator = "&";
            }
        }
        return address.toString();
    }
}
