/*
 * Holds fixed image resource identifiers, inlined into callers at compile time.
 */
package jp.co.welrirel.android.passnow.resources;

final public class ImageIds {
    final public static int notificationIcon=2130837533;
    final public static int thumbnailFrame=2130837539;
    final public static int third=2130837544;
}
