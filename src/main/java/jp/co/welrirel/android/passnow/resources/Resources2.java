package jp.co.welrirel.android.passnow.resources;

/**
 * Declares no members and cannot be subclassed.
 */
final public class Resources2 {
}
