package jp.co.welrirel.android.passnow.util;

/**
 * Declares no fields or methods, so an instance holds no state.
 */
public class EmptyMarker {

}
