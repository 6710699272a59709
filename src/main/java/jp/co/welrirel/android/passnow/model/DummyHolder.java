package jp.co.welrirel.android.passnow.model;

/**
 * ヘッダ構造を把握させるためのダミアイテムRowHolder。
 *
 */
class DummyHolder {
}
