/*
 * Exposes the raw searching sound's resource id as a constant.
 */
package jp.co.welrirel.android.passnow.resources;

import jp.co.welrirel.android.passnow.R;

/**
 * Raw sound resource identifiers.
 */
final public class Sounds {
    final public static int searching = R.raw.searching;
}
