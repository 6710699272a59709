package jp.co.welrirel.android.passnow.resources;

/**
 * Constant layout identifiers; changing one requires recompiling every class that reads it.
 */
final public class LayoutIds {
    final public static int icon=2131492883;
    final public static int toggle=2131492884;
}
