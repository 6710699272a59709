/*
 * Fills ImageViews asynchronously from raw bytes or from image and video files. viewUrls records
 * the url last requested for each view, and the load and display tasks check it to drop stale
 * results when a view is reused for another item. load leads to showImage, which serves a
 * memory-cache hit at once or clears the view and queues an ImageLoadTask on a five-thread pool.
 * The finished bitmap comes back through the handler. Handler() binds to the looper of the thread
 * that builds the loader, so display tasks run on that thread.
 */
package jp.co.welrirel.android.passnow.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.welrirel.android.passnow.util.TimingLog;

public class ImageLoader {
    protected static final String TAG = ImageLoader.class.getSimpleName() + "-";

    /**
     * This stays null when caching is off, and every access is guarded by cacheEnabled.
     */
    MemoryCache memoryCache;
    boolean cacheEnabled; // RAMキャッシュを有効にするかどうか
    /**
     * Weak keys let discarded views be collected. The map is synchronized because pool threads
     * read it while the calling thread writes it.
     */
    private Map<ImageView, String> viewUrls = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor;

    int thumbnailSize;
    int lastRequestId = -1;

    Handler handler = new Handler();

    private boolean preloadEnabled; // 先読みを有効にするかどうか
    Activity activity;

    public ImageLoader(Activity a, int thumbnailSize, String programName,
            int memoryCacheDivider, boolean isCache, boolean preload) {
        this.cacheEnabled = isCache;
        this.preloadEnabled = preload;
        this.activity = a;
        this.thumbnailSize = thumbnailSize;
        // Create an thread pool for image load operations
        executor = Executors.newFixedThreadPool(5);
        if (this.cacheEnabled) {
            // The divider sets the cache budget as a fraction of the heap limit, so 8 allows one
            // eighth of maxMemory.
            memoryCache = new MemoryCache(memoryCacheDivider);
        }
    }

    /** サムネイルの作成 */
    final Bitmap createThumbnail(long id, String imagePath, String imageType) {
        Bitmap image = null;
        // Any type other than "image" is treated as a video and gets the platform's MINI_KIND
        // thumbnail.
        if (imageType.equals("image")) {
            image = BitmapUtils.decodeScaled(imagePath, thumbnailSize,
                    thumbnailSize);
        } else {
            image = ThumbnailUtils.
                    createVideoThumbnail(imagePath, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        return image;
    }

    /** 画像BINARYデータのデコード */
    Bitmap decodeBytes(byte[] input) {
        // BitmapFactory returns null for bytes it cannot decode.
        return BitmapFactory.decodeByteArray(input, 0, input.length);
    }

    /** 画像の表示 */
    private void showImage(String uri, String imageType, String imagePath, ImageView imageView,
            byte[] data, int position) {
        // Recording the url before the cache lookup makes even a cache hit supersede an older
        // pending request for this view, so that task's result is dropped.
        viewUrls.put(imageView, uri);
        if (cacheEnabled) {
            Bitmap bitmap = memoryCache.get(uri);
            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
                TimingLog.logStep(TAG + "BITMAP CACHE RAM");
                return;
            }
        }

        // Clearing the view keeps a reused view from showing its previous image while the new one
        // loads.
        imageView.setImageDrawable(null);
        submitLoad(uri, imageType, imagePath, imageView, data, position);
    }

    /** 画像ロードタスクの登録 */
    private void submitLoad(String uri, String imageType, String imagePath,
            ImageView imageView, byte[] data, int position) {
        ImageRequest r = new ImageRequest(uri, imageType, imagePath, imageView, data, position);
        executor.submit(new ImageLoadTask(this, r));
    }

    public void load(String url, String imageType, ImageView iv, byte[] data) {
        lastRequestId = -1;

        // This entry point supplies no file path and a position of -1.
        showImage(url, imageType, null, iv, data, -1);
    }

    /** ビューが別のURLに再利用されている場合にtrueを返す */
    boolean isViewReused(ImageRequest request) {
        // Returns true both when the view has no recorded url and when it has been pointed at a
        // different one.
        String requestUrl = viewUrls.get(request.view);
        if (requestUrl == null || !requestUrl.equals(request.url)) {
            return true;
        }
        return false;
    }
}
