package jp.co.welrirel.android.passnow.protocol;

/**
 * 空のプレースホルダークラス。<br>
 */
public class EmptyPlaceholder {

}
