package jp.co.welrirel.android.passnow.resources;

/**
 * Constant layout identifiers; changing one requires recompiling every class that reads it.
 */
final public class LayoutIds {
    final public static int first=2131492883;
    final public static int second=2131492884;
}
