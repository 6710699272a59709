package jp.co.welrirel.android.passnow.protocol;

/**
 * タグインタフェース。<br>
 */
public interface Tag {
}
