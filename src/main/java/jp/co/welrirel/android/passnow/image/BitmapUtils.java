/*
 * Loads, orients and resizes bitmaps for display. decodeScaled reads the image bounds first, picks
 * a power-of-two sample size with calculateInSampleSize, decodes in RGB_565, then turns the result
 * by the angle from readExifRotation through rotate and resizes it through scaleBitmap. rotate and
 * scaleBitmap recycle their input whenever they build a new bitmap, so a caller must keep only the
 * returned reference. videoThumbnail takes the first frame of a video and scales and center-crops
 * it to the requested size.
 */
package jp.co.welrirel.android.passnow.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.IOException;

import jp.co.welrirel.android.passnow.util.FileUtils;

public class BitmapUtils {
    /** ビットマップの回転 */
    public static Bitmap rotate(Bitmap bitmap, int wantedDeg) {
        // A zero angle or a null bitmap is passed through unchanged, and no recycling happens.
        if (wantedDeg != 0) {
            if (bitmap != null) {

                Matrix matrix = new Matrix();
                // Rotating about the center keeps the image in place, and createBitmap sizes the
                // result to the rotated bounds, so 90 or 270 degrees swaps width and height.
                matrix.setRotate(wantedDeg, bitmap.getWidth() / (float) 2, bitmap.getHeight()
                        / (float) 2);

                Bitmap rotated;
                try {
                    rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                    rotated = null;
                } finally {
                    // The source is recycled in the finally block whether or not createBitmap
                    // succeeds, so after an OutOfMemoryError the method returns null and the input
                    // is no longer usable.
                    bitmap.recycle();
                }
                bitmap = rotated;
            }
        }

        return bitmap;
    }

    /** ビットマップのスケーリング */
    public static Bitmap scaleBitmap(Bitmap bitmap, int destWidth, int destHeight) {
        // These hold the intermediate size between the two scaling passes.
        float factor = 1;
        float dstWidth = 0;
        float dstHeight = 0;

        if (bitmap != null) {
            // 入力された画像サイズを取得します。
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            // Get the minimum dimension of the original bitmap
            float dim = Math.min(width, height);
            // Get the minimum dimension of the desired bitmap
            float desiredDim = Math.min(destWidth, destHeight);
            // Calculate a first approximation of the scaling factor
            factor = desiredDim / dim;

            // For example, a 1024x768 source with a 128x128 target gives a factor of 128/768 ≈
            // 0.167, whose square root is ≈ 0.408, so the passes give about 418x314 and then about
            // 171x128. The shorter side lands on the smaller requested side and the aspect ratio
            // is kept. A factor above 1 enlarges the image, and a factor of exactly 1 returns the
            // input untouched.
            if (factor != 1) {
                // The matrix scales by the square root of the factor; it is applied twice.
                factor = (float) Math.exp(Math.log(factor)
                        / 2);

                Matrix matrix = new Matrix();
                matrix.postScale(factor, factor);
                Bitmap scaled;
                try {
                    scaled = Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height,
                            matrix, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    scaled = null;
                }

                // Apply the same matrix once more to reach the full factor
                for (int i = 0; i < 1; i++) {
                    dstWidth = scaled.getWidth();
                    dstHeight = scaled.getHeight();
                    scaled = Bitmap.createBitmap(scaled, 0, 0, (int) dstWidth,
                            (int) dstHeight, matrix, true);
                }

                // The original is recycled only after both passes have read from it.
                bitmap.recycle();
                return scaled;
            }
        }

        return bitmap;
    }
    
    /**
     * Uses a 192x192 thumbnail.
     */
    public static Bitmap videoThumbnail(File file){
        return videoThumbnail(file,192,192);
    }

    /**
     * Reads the frame nearest time zero with MediaMetadataRetriever and then fits it to exactly
     * width by height.
     */
    public static Bitmap videoThumbnail(File file,int width, int height){
        Bitmap b = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            Bitmap defaultImage = Bitmap.createBitmap(
                    width / 2, height / 2,
                    Bitmap.Config.ARGB_8888);
            b = retriever.getFrameAtTime(0);
        } finally {
            try {
                // Release sits in finally so the retriever's native resources are freed even when
                // setDataSource throws.
                retriever.release();
            } catch (IOException e) {
            }
        }
        // extractThumbnail scales the frame to cover the target and crops the center, so the
        // result is exactly width by height.
        b = ThumbnailUtils.extractThumbnail(b,
                width,
                height);
        return b;
    }
    
    /**
     * Uses the same sampled RGB_565 decode as decodeScaled, without EXIF rotation or final
     * scaling.
     */
    public static Bitmap decodeSampled(String filePath) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated. If the file cannot be decoded, both are -1 and the sample size falls back to
        // 1.
        BitmapFactory.decodeFile(filePath,options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options.outWidth,options.outHeight,256,256);
        options.inDither = true;
        options.inPreferQualityOverSpeed = true;
        // RGB_565 stores 2 bytes per pixel and has no alpha, which halves memory compared with
        // ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        if(!FileUtils.isSdkAtLeast21()) {
            // The platform ignores inPurgeable from Lollipop on.
            options.inPurgeable = true;
        }

        return BitmapFactory.decodeFile(filePath, options);
    }
    
    /**
     * Doubles the sample size while both halved sides still reach the request, then steps back
     * once. For 4000x3000 against 256x256 the loop stops at 8 (500x375), and the step back gives
     * 4, about 1000x750. Any side below 512 leaves the result at 1.
     */
    private static int calculateInSampleSize(int origWidth,int origHeight,int reqWidth,int reqHeight) {
        // Halve the size while both sides stay at least the requested size
        int inSampleSize = 1;

        int width = origWidth;
        int height = origHeight;

        while ((width / 2) >= reqWidth && (height / 2) >= reqHeight) {
            width /= 2;
            height /= 2;
            inSampleSize *= 2;
        }

        if (inSampleSize >= 2) {
            inSampleSize /= 2;
        }

        return inSampleSize;
    }

    /** ビットマップのデコード */
    public static Bitmap decodeScaled(String filePath, int width, int height) {
        int degree = 0;

        filePath = filePath.replace("file://", "");
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath,options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options.outWidth,options.outHeight,256,256);
        options.inDither = true;
        options.inPreferQualityOverSpeed = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        if(!FileUtils.isSdkAtLeast21()) {
            options.inPurgeable = true;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        // The EXIF tag is read from the file itself, because decoding into a Bitmap discards the
        // metadata.
        degree = readExifRotation(filePath);

        bitmap = rotate(bitmap, degree);

        // A null decode passes through rotate and scaleBitmap as null.
        bitmap = scaleBitmap(bitmap, width, height);

        return bitmap;
    }

    /** EXIFによる設定回転 */
    public static int readExifRotation(String path) {
        // Only the three pure rotation tags map to an angle. A normal orientation, a mirrored one,
        // a missing tag or an unreadable file gives 0.
        int degree = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if( orientation==ExifInterface.ORIENTATION_ROTATE_90 ){
                degree = 90;
            } else if( orientation==ExifInterface.ORIENTATION_ROTATE_180 ){
                degree = 180;
            } else if( orientation==ExifInterface.ORIENTATION_ROTATE_270 ){
                degree = 270;
            }
        } catch (IOException e) {
        }
        return degree;
    }

}
