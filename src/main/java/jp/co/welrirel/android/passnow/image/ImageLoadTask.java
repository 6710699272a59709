/*
 * Worker-pool side of ImageLoader: builds the bitmap for one request, stores it in the memory
 * cache, and posts an ImageDisplayTask to the loader's handler. isViewReused is checked before
 * decoding and again before posting, so a view rebound to another url meanwhile is not
 * overwritten.
 */
package jp.co.welrirel.android.passnow.image;

import android.graphics.Bitmap;

import jp.co.welrirel.android.passnow.util.TimingLog;

class ImageLoadTask implements Runnable {
    final ImageLoader loader;
    ImageRequest request;

    ImageLoadTask(ImageLoader l, ImageRequest r) {
        loader = l;
        request = r;
    }

    @Override
    public void run() {
        try {
            if (loader.isViewReused(request)) {
                return;
            }
            Bitmap image = null;
            boolean isThumb = false;

            if (!isThumb) {
                /// Bitmapの作成
                if (request.data == null) {
                    // Without byte data, the url must parse as a numeric id, or a
                    // NumberFormatException ends the task through the outer catch.
                    image = loader.createThumbnail(Long.parseLong(request.url), request.path,
                            request.type);
                } else {
                    image = loader.decodeBytes(request.data);
                }
                TimingLog.logTiming(ImageLoader.TAG + "BITMAP DECODE");
            } else {
                TimingLog.logTiming(ImageLoader.TAG + "IMAGE CACHE DB");
            }

            // A url of "-1" is never cached. A null image is cached like any other, and
            // MemoryCache counts it as size zero.
            if (!request.url.equals(String.valueOf(-1))) {
                if (loader.cacheEnabled) {
                    loader.memoryCache.put(request.url, image);
                }
            }

            if (!loader.isViewReused(request)) {
                ImageDisplayTask d = new ImageDisplayTask(loader, image, request);
                loader.handler.post(d);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
