/*
 * Holds a catalog response: a declared item count, a publish time and the list of media file
 * entries. Equality compares all three, and index access returns null instead of throwing.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class CATALOG_RESEntry extends BaseProtocolMessage implements TransferMessage {

    /** 個数. */
    @SerializedName(value = "count")
    public int mMediaItemCount;

    /** 時刻. */
    @SerializedName(value = "date")
    public long mPublishDate;

    /** メディアファイル情報. */
    public ArrayList<FileInfo> mMediaItems;

    /*
     * (非 Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Returns only the count, which stays consistent with equals because equal objects always
        // have equal counts.
        return mMediaItemCount;
    }

    /*
     * (非 Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // 本クラス以外とはあえて比較しない
        CATALOG_RESEntry castObj;
        // An unrelated type raises a ClassCastException, which is caught and reported as not
        // equal; subclass instances pass the cast.
        try {
            castObj = (CATALOG_RESEntry) obj;
        } catch (Exception e) {
            return false;
        }

        if (castObj.mMediaItemCount != mMediaItemCount) {
            return false;
        }
        if (castObj.mPublishDate != mPublishDate) {
            return false;
        }
        // Both lists must be non-null here; the stored count was compared separately above and is
        // not derived from the list size.
        int size = mMediaItems.size();
        if (size != castObj.mMediaItems.size()) {
            return false;
        }
        // メディアファイル情報をすべて比較
        for (int i = 0; i < size; i++) {
            if (mMediaItems.get(i).equals(castObj.mMediaItems.get(i)) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * 保持しているファイル情報を取得する.
     *
     * @param index インデックス
     * @return ファイル情報
     */
    public FileInfo get(int index) {
        FileInfo ret = null;
        try {
            // An index outside the list, such as 3 or -1 with three items, returns null rather
            // than throwing.
            ret = mMediaItems.get(index);
        } catch (IndexOutOfBoundsException e) {
            // null return
        }
        return ret;
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.CATALOG_RES;
    }

}
