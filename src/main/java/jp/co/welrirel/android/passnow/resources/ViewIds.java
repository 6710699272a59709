package jp.co.welrirel.android.passnow.resources;

/**
 * Constant view identifiers; changing one requires recompiling every class that reads it.
 */
final public class ViewIds {
    final public static int icon=2131492883;
    final public static int toggle=2131492884;
}
