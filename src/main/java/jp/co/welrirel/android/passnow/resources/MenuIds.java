package jp.co.welrirel.android.passnow.resources;

/**
 * Single constant menu identifier, inlined into callers at compile time.
 */
final public class MenuIds {
    final public static int noticeItem=2130903047;
}
