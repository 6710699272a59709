/*
 * Holds a fixed color resource identifier, inlined into callers at compile time.
 */
package jp.co.welrirel.android.passnow.resources;

final public class ColorIds {
    final public static int first=2131034113;
}
