/*
 * Carries one load request between ImageLoader and its tasks: cache key, target view, media type,
 * file path and optional encoded bytes. The list index is not stored.
 */
package jp.co.welrirel.android.passnow.image;

import android.widget.ImageView;

class ImageRequest {
    public String url;

    public ImageView view;

    public String type;

    public String path;

    public byte[] data;

    public ImageRequest(String u, String imageType, String fullPath, ImageView imageView,
            byte[] imageData, int listIndex) {
        url = u;
        type = imageType;
        path = fullPath;
        view = imageView;
        data = imageData;
    }
}
