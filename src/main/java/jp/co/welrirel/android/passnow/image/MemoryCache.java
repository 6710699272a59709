/*
 * Keeps decoded bitmaps under a byte budget with least-recently-used eviction. The LinkedHashMap
 * keeps entries in access order, currentSize sums the bytes of stored bitmaps, and each put evicts
 * from the oldest end until the total fits maxSize. Evicted bitmaps are only removed from the map,
 * never recycled.
 */
package jp.co.welrirel.android.passnow.image;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.welrirel.android.passnow.util.TimingLog;

public class MemoryCache {
    protected static final String TAG = MemoryCache.class.getSimpleName() + "-";

    /**
     * In access order, get moves an entry to the tail, so iteration always starts from the least
     * recently used entry.
     */
    private Map<String, Bitmap> cache = Collections
            .synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));// Last
    // argument
    // true
    // for
    // LRU
    // ordering
    private long maxSize;
    private long currentSize = 0;

    public MemoryCache(int divider) {
        // For example, a 256 MB heap limit with divider 8 gives a 32 MB budget. A divider of 0
        // throws ArithmeticException.
        setMaxSize(Runtime.getRuntime().maxMemory() / divider);
    }

    /** 指定サイズに短縮 */
    private void trimToSize() {
        TimingLog.logStep(TAG + "cache size=" + currentSize + " length=" + cache.size());
        if (currentSize > maxSize) {
            Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator(); // キャッシュに格納されている最も古いオブジェクトから
            // Eviction stops as soon as the total fits. A single bitmap larger than maxSize evicts
            // every entry, itself included, because it sits at the tail.
            while (iter.hasNext()) {
                Map.Entry<String, Bitmap> entry = iter.next();
                currentSize -= sizeOf(entry.getValue());
                iter.remove();
                if (currentSize <= maxSize) {
                    break;
                }
            }
            TimingLog.logStep(TAG + "Clean cache. New size " + cache.size());
        }
    }

    /**
     * キャッシュの容量計算 API >= 12: Use Bitmap.getByteCount()
     */
    long sizeOf(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        // For a 100x100 bitmap this is 40,000 bytes in ARGB_8888 or 20,000 bytes in RGB_565.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /** キャッシュの取得 */
    public Bitmap get(String id) {
        Bitmap bitmap = null;
        try {
            // A hit also marks the entry as recently used.
            if (!cache.containsKey(id)) {
                bitmap = null;
            } else {
                bitmap = cache.get(id);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /** キャッシュ最大容量の設定 */
    public void setMaxSize(long maxRamUsed) {
        this.maxSize = maxRamUsed;
        TimingLog.logStep(TAG + "MemoryCache will use up to " + maxSize / 1024.0 / 1024.0 + "MB");
    }

    /** キャッシュ格納 */
    public void put(String id, Bitmap bitmap) {
        try {
            // The old value's size is subtracted when a key is replaced, so the same key is not
            // counted twice.
            if (cache.containsKey(id)) {
                currentSize -= sizeOf(cache.get(id));
            }
            cache.put(id, bitmap);
            currentSize += sizeOf(bitmap);
            trimToSize();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

}
