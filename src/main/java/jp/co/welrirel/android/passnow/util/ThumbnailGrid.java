/*
 * Computes thumbnail width and items per page for a grid from a display size stored earlier
 * through setDisplaySize. Both size methods read that stored point, so it must be set before they
 * run. Also offers string cutting and SDK level checks.
 */
package jp.co.welrirel.android.passnow.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;

import jp.co.welrirel.android.passnow.R;

public class ThumbnailGrid {

  public static float getThumbnailWidth(Activity activity) {
    float width = displaySize.x < displaySize.y ? displaySize.x : displaySize.y;
    float height = displaySize.x > displaySize.y ? displaySize.x : displaySize.y;
    int margin = activity.getResources().getDimensionPixelSize(
            R.dimen.contents_list_fragment_thumbnail_list_margin);
    // Portrait fits 3 columns and 4 margins across the short side, and landscape fits 5 columns
    // and 6 margins across the long side. For example, 1080x1920 with a 12-pixel margin gives
    // (1080-48)/3 = 344 in portrait.
    return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
            (width - margin * 4) / 3.0f : (height - margin * 6) / 5.0f;
  }

  public static String cutAtChar(int direction, String str, char letter) {
    String cutStr = null;
    // Direction 0 keeps from the first match to the end, and any other value keeps up to the last
    // match. "a/b/c" with '/' gives "/b/c" or "a/b/", and null when the letter is absent.
    if (direction == 0) {
      for (int i = 0; i < str.length(); i++) {
        if (str.charAt(i) == letter) {
          cutStr = str.substring(i, str.length());
          break;
        }
      }
    } else {
      for (int i = str.length() - 1; i >= 0; i--) {
        if (str.charAt(i) == letter) {
          cutStr = str.substring(0, i + 1);
          break;
        }
      }
    }
    return cutStr;
  }

  public static void setCachedSize(Point size) {
    cachedSize = size;
  }

  public static boolean isLollipopOrLater() {
    return FileUtils.isSdkAtLeast21();
  }

  private static Point displaySize;
  private static Point cachedSize;

  public static int getItemsPerPage(Activity activity) {
    float width = getThumbnailWidth(activity);
    float length = displaySize.x > displaySize.y ? displaySize.x : displaySize.y;
    // Columns times rows rounded up: 344-pixel thumbnails on a 1920 long side give 3 × ceil(5.58)
    // = 18.
    return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
            (int) (3.0 * Math.ceil(length / width)) : (int) (5.0 * Math.ceil(length / width));
  }

  public static void setDisplaySize(Point displaySize) {
    ThumbnailGrid.displaySize = displaySize;
  }

  public static boolean isMarshmallowOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

}
