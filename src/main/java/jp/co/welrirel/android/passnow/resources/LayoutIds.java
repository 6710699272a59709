package jp.co.welrirel.android.passnow.resources;

/**
 * Single constant layout identifier, inlined into callers at compile time.
 */
final public class LayoutIds {
    final public static int noticeItem=2130903047;
}
