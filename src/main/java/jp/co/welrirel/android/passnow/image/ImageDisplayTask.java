/*
 * Runs on the loader's handler thread and puts a finished bitmap into the request's view, unless
 * that view has since been given another url.
 */
package jp.co.welrirel.android.passnow.image;

import android.graphics.Bitmap;

class ImageDisplayTask implements Runnable {
    final ImageLoader loader;
    Bitmap bitmap;
    ImageRequest request;

    public ImageDisplayTask(ImageLoader l, Bitmap b, ImageRequest imageRequest) {
        loader = l;
        bitmap = b;
        request = imageRequest;
    }

    @Override
    public void run() {
        // ビュー再利用の場合、新しいURLがロードされるようにスキップするかどうか。
        if (loader.isViewReused(request)) {
            return;
        }

        // A recycled bitmap cannot be drawn, so it is skipped along with null.
        if (bitmap != null && !bitmap.isRecycled()) {
            request.view.setImageBitmap(bitmap);
        }
    }
}
