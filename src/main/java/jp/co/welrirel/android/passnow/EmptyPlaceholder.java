package jp.co.welrirel.android.passnow;

/**
 * Declares no fields or methods.
 */
public class EmptyPlaceholder {

}
