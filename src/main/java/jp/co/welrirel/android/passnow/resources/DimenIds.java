package jp.co.welrirel.android.passnow.resources;

/**
 * Compile-time dimension constants, so callers inline these values when compiled.
 */
final public class DimenIds {
    final public static int thumbnailFrameWidth=2131230742;
    final public static int thumbnailFrameTop=2131230741;
    final public static int thumbnailFrameBottom=2131230739;
}
