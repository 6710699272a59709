package jp.co.welrirel.android.passnow.protocol;

/**
 * マーカーインタフェース。<br>
 */
public interface Marker {
}
