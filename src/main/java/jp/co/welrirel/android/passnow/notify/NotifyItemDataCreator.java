/*
 * Parcelable creator that rebuilds NotifyItemData objects from a Parcel and makes typed arrays for
 * them; the two untyped interface methods just forward to the typed helpers.
 */
package jp.co.welrirel.android.passnow.notify;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * パーセルオブジェクトからNotifyItemDataの生成処理を行う。
 *
 */
class NotifyItemDataCreator implements Parcelable.Creator {

    public NotifyItemData readItem(Parcel parcel) {
        return new NotifyItemData(parcel);
    }

    public NotifyItemData[] newItemArray(int size) {
        return new NotifyItemData[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return readItem(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newItemArray(size);
    }
}
