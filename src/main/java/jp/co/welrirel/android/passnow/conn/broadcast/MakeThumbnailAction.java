/*
 * Produces thumbnail bytes for one stored entry and hands them back as a ThumbResEntry through
 * setResult. run looks up the entry by hash in EntryStore and returns stored thumbnail bytes when
 * there are any. Otherwise createThumbnail builds a bitmap from the file path, and run compresses
 * it and writes it back to the store. Still images are decoded scaled to 192x192, while videos
 * become either a four-frame composite or a first-frame picture, and addFrame places each video
 * picture inside the resource frame. createThumbnail records whether the source was a video in
 * mIsVideo, and run reads that flag afterwards to choose PNG or JPEG, so the two must run in that
 * order.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import jp.co.welrirel.android.passnow.image.BitmapUtils;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ThumbReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.ThumbResEntry;
import jp.co.welrirel.android.passnow.resources.ImageIds;
import jp.co.welrirel.android.passnow.resources.DimenIds;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;
import jp.co.welrirel.android.passnow.util.MimeTypes;

/**
 * サムネイル用Bitmap画像を生成する
 * 
 */
public class MakeThumbnailAction extends BaseTask implements Runnable {

    /**
     * Stays null when built from a message whose result is -2; run never reaches it in that case
     * because mIgnore breaks out first.
     */
    EntryStore store = null;

    long mId = 0;
    String mHashCode = null;
    /**
     * Set by createThumbnail rather than by the constructors; run reads it after createThumbnail
     * returns to pick the compression format.
     */
    boolean mIsVideo = false;
    /**
     * True only for the id/hash constructor. It enables the four-frame composite with a
     * first-frame fallback, while false goes straight to the first frame.
     */
    boolean mEffect = false;
    boolean mIgnore = false;

    /**
     * Filled in by run and passed to setResult in its finally block, so a result is delivered on
     * every exit path, including the ignore path and an OutOfMemoryError.
     */
    ThumbResEntry result = null;

    public MakeThumbnailAction(Context context, long id, String hashCode) {
        super(context);
        mId = id;
        mHashCode = hashCode;
        store = new EntryStore(this.context);
        result = new ThumbResEntry();
        // Starts as 0; each failure path in run sets it to -1.
        result.result = 0;
        mIsVideo = false;
        mIgnore = false;
        mEffect = true;
    }

    /**
     * This is for a received message. Effect is off, so videos use only the first frame. A result
     * of 0 reads the target id from getTargetId() and the hash from getTargetItem(). A result of
     * -2 is echoed back as -2 and the store is never queried (mIgnore).
     */
    public MakeThumbnailAction(Context context, TransferMessage message) {
        super(context);
        mEffect = false;
        if (message != null && (message instanceof ThumbReqEntry)) {
            ThumbReqEntry entry = (ThumbReqEntry) message;
            if (entry.getResult() == 0) {
                mId = entry.getTargetId();
                mHashCode = entry.getTargetItem();
                store = new EntryStore(this.context);
                result = new ThumbResEntry();
                mIgnore = false;
            } else if (entry.getResult() == -2) {
                result = new ThumbResEntry();
                result.result = -2;
                mIgnore = true;
            }
        }
    }

    /** 指定時間のフレームからアスペクトを保ちつつ幅・高さに収まるBitmap画像を生成する */
    private Bitmap extractFrame(MediaMetadataRetriever retriever, long timeMillis, int width,
            int height) {
        // getFrameAtTime takes microseconds, hence the multiplication: 2500 ms becomes 2,500,000
        // µs. extractThumbnail then scales and center-crops the frame to exactly width by height.
        Bitmap frame = retriever.getFrameAtTime(timeMillis * 1000);
        return ThumbnailUtils.extractThumbnail(frame, width, height);
    }

    /** Frees the retriever's native resources once its frames are taken. */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 動画ファイルからエフェクト付きサムネイル用Bitmap画像を生成する */
    private Bitmap createEffectedVideoThumbnail(File file, int width, int height) {

        long start = System.currentTimeMillis();
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("getVideoThumbnailEffected() S");
        }

        MediaMetadataRetriever retriever = null;
        Bitmap thumbnail = null;
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(file.getPath());
        // METADATA_KEY_DURATION is in milliseconds, so the percentages below are offsets in ms. A
        // file without it gets no composite, like a missing frame.
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (duration == null) {
            release(retriever);
            return null;
        }
        // Example: a 10000 ms clip gives tiles taken at 1000, 2500, 5000 and 9000 ms.
        int time = Integer.parseInt(duration);
        thumbnail = Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.ARGB_8888);

        // Each tile is half the output size, so a 192x192 request yields four 96x96 tiles drawn
        // onto a 192x192 black background.
        Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        Paint paint = new Paint();

        canvas.drawColor(Color.BLACK);

        /*
         * 4画像合成 左上:10% 右上:25% 左下:50% 右下:90%
         */
        for (int i = 0; i < 4; i++) {
            // x and y are the tile's top-left corner on the background; both start at 0, so case 0
            // draws at the origin.
            int x = 0;
            int y = 0;
            switch (i) {
                default:
                case 0: {    // 左上
                    thumbnail = extractFrame(retriever, (long) (time * 0.1), width / 2, height / 2);
                    break;
                }
                case 1: {    // 右上
                    x = width / 2;
                    thumbnail = extractFrame(retriever, (long) (time * 0.25), width / 2, height / 2);
                    break;
                }
                case 2: {    // 左下
                    y = width / 2;
                    thumbnail = extractFrame(retriever, (long) (time * 0.5), width / 2, height / 2);
                    break;
                }
                case 3: {    // 右下
                    x = width / 2;
                    y = height / 2;
                    thumbnail = extractFrame(retriever, (long) (time * 0.9), width / 2, height / 2);
                    break;
                }
            }

            // One failed tile abandons the whole composite and returns null, which makes
            // createThumbnail fall back to the first-frame thumbnail; the retriever is released on
            // this exit as on the others.
            if (thumbnail == null) {
                DebugLog.logErrorMessage("getVideoThumbnailEffected() decode failed");
                release(retriever);
                return null;
            }

            canvas.drawBitmap(thumbnail, x, y, paint);
        }
        release(retriever);

        // addFrame recycles background, so only the bitmap it returns may be used from here on.
        thumbnail = addFrame(background);

        if (DebugLog.debugEnabled) {
            long end = System.currentTimeMillis();
            DebugLog.logDebug("getVideoThumbnailEffected() E time=" + (end - start));
        }

        return thumbnail;
    }

    /** 動画ファイルからエフェクト無しのサムネイル用Bitmap画像を生成する */
    private Bitmap createTopVideoThumbnail(File file, int width, int height) {

        long start = System.currentTimeMillis();
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("getTopVideoThumbnailEffected() S");
        }

        MediaMetadataRetriever retriever = null;
        Bitmap thumbnail = null;
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(file.getPath());

        thumbnail = Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.ARGB_8888);

        Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        Paint paint = new Paint();

        canvas.drawColor(Color.BLACK);

        // The first frame is scaled to the full width by height rather than to a quarter tile.
        thumbnail = extractFrame(retriever, 0, width, height);
        release(retriever);

        // A null frame still yields a framed bitmap with the plain black background, so a decode
        // failure here does not make the method return null.
        if (thumbnail != null) {
            canvas.drawBitmap(thumbnail, 0, 0, paint);
        } else {
            DebugLog.logErrorMessage("getTopVideoThumbnailEffected() decode failed");
        }

        background = addFrame(background);
        thumbnail = background;

        if (DebugLog.debugEnabled) {
            long end = System.currentTimeMillis();
            DebugLog.logDebug("getTopVideoThumbnailEffected() E time=" + (end - start));
        }

        return thumbnail;
    }

    /**
     * Pastes bitmap into the picture area of the thumbnail-frame drawable and returns a new
     * mutable ARGB_8888 copy of that drawable. The area's top and bottom come from dimension
     * resources measured against the frame's nominal width. They are scaled by ratio to the
     * decoded bitmap's pixel size and moved inward by one unit at each edge. Both the decoded
     * drawable and the input bitmap are recycled, so callers must use only the returned bitmap.
     */
    public Bitmap addFrame(Bitmap bitmap) {
        Resources resources = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = false;

        Bitmap addBitmap = BitmapFactory.decodeResource(resources, ImageIds.thumbnailFrame, options);
        // Example: a frame decoded at 300 px wide against a 150 px width dimension gives ratio 2,
        // so a top of 20 becomes (20 + 1) * 2 = 42 and a bottom of 170 becomes (170 - 1) * 2 =
        // 338.
        float ratio = addBitmap.getWidth() / resources.getDimension(DimenIds.thumbnailFrameWidth);
        int topY = (int) ((resources.getDimension(DimenIds.thumbnailFrameTop) + 1.0f) * ratio);
        int bottomY = (int) ((resources.getDimension(DimenIds.thumbnailFrameBottom) - 1.0f) * ratio);

        // The decoded resource is immutable because inMutable is false, and a Canvas needs a
        // mutable bitmap, hence the copy.
        Bitmap frame = addBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas();
        canvas.setBitmap(frame);

        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();

        Rect dstRect;

        Paint paint = new Paint();

        Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
        dstRect = new Rect(0, topY, addBitmap.getHeight(), bottomY);
        // drawBitmap scales the whole source rectangle into dstRect, so a source of any size is
        // stretched to that area.
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

        addBitmap.recycle();
        bitmap.recycle();

        return frame;
    }

    /**
     * Classifies the file by its MIME type. Classification 3 is decoded as a still image bounded
     * by 192x192, and every other classification goes through the video path. A null return leads
     * run to report -1.
     */
    protected Bitmap createThumbnail(String filePath) {
        int filetype = MimeTypes
                .classifyMimeType(FileUtils.getMimeType(filePath), null, filePath);
        Bitmap thumbnail = null;

        if (filetype == 3) {
            mIsVideo = false;
            thumbnail = BitmapUtils.decodeScaled(filePath, 192, 192);
        } else {
            mIsVideo = true;
            if (mEffect) {
                // With effects on, the thread pauses 500 ms before opening the video; an interrupt
                // only ends the pause early.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // do nothing
                }
                thumbnail = createEffectedVideoThumbnail(new File(filePath), 192, 192);
                // A null composite, from missing duration metadata or a failed tile, falls back to
                // the single first frame.
                if (thumbnail == null) {
                    thumbnail = createTopVideoThumbnail(new File(filePath), 192, 192);
                }
            } else {
                thumbnail = createTopVideoThumbnail(new File(filePath), 192, 192);
            }
        }

        return thumbnail;
    }

    @Override
    public void run() {

        // Works on local copies of the fields. The do/while(false) lets each failure break
        // straight to the finally block, which delivers the result and closes resources.
        Cursor cursor = null;
        ThumbResEntry result = this.result;
        EntryStore store = this.store;
        ByteArrayOutputStream out = null;
        try {
            do {
                if (mIgnore) {
                    DebugLog.logDebug("MakeThumbnailDataAction.run() ignore");
                    break;
                }
                // Only the first row of the hash query is used.
                cursor = store.queryThumbnailByHash(mHashCode);
                if (cursor == null) {
                    result.result = -1;
                    break;
                }
                if (!cursor.moveToFirst()) {
                    result.result = -1;
                    break;
                }
                byte[] data = null;
                // Column 0 is passed to getThumbnail as a stored id. When it is 0 or less, the
                // thumbnail is built now from the path in column 1 and saved under mHashCode.
                if (cursor.getInt(0) <= 0) {
                    Bitmap bitmap = createThumbnail(cursor.getString(1));
                    if (bitmap != null) {
                        out = new ByteArrayOutputStream();
                        if (mIsVideo) {
                            // Videos are stored as PNG, where the quality argument has no effect;
                            // still images use JPEG at quality 80.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
                            data = out.toByteArray();
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            data = out.toByteArray();
                        }
                        store.insertThumbnail(data, mHashCode);
                    }
                } else {
                    data = store.getThumbnail(cursor.getInt(0));
                }
                // A null here covers a failed decode or an empty stored thumbnail. The response
                // still names the requested id and hash, with no content and result -1.
                if (data != null) {
                    result.setData(mId, mHashCode, data);
                } else {
                    result.targetId = mId;
                    result.targetItem = mHashCode;
                    result.content = null;
                    result.result = -1;
                }
                DebugLog.logDebug("MakeThumbnailDataAction mId=" + mId + " mHashCode=" + mHashCode + " result="
                        + result.result);
                // finished becomes true whenever the lookup row was found, even when the result is
                // -1; the early breaks leave it untouched and an OutOfMemoryError clears it.
                finished = true;
            } while (false);
        } catch (OutOfMemoryError e) {
            // Bitmap work can exhaust memory; this catch reports that as result -1 instead of
            // letting the error propagate.
            e.printStackTrace();
            finished = false;
            result.result = -1;
        } finally {
            try {
                // setResult runs before the closes, so the result is delivered even if closing the
                // stream throws.
                setResult(result);
                if (cursor != null)
                    cursor.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                // nothing todo
            }
        }
    }
}
