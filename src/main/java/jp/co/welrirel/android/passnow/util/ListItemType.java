/*
 * Four item kinds for a list: three header variants and a thumbnail.
 */
package jp.co.welrirel.android.passnow.util;

public enum ListItemType {
  ITEM_VIEW_TYPE_NEW_HEADER,
  ITEM_VIEW_TYPE_OTHER_HEADER,
  ITEM_VIEW_TYPE_DUMMY_HEADER,
  ITEM_VIEW_TYPE_THUMBNAIL
}
