/*
 * Value object for one notification to forward, built from raw notification fields, from a
 * NotifyRequestMessage or from a Parcel. Each constructor first calls reset, so fields it does not
 * set are null, with time 0 and type 0. writeToParcel writes the icon length and bytes, then six
 * strings and the time, and the Parcel constructor reads them back in the same order. Type is not
 * written, so it comes back as 0. equals compares every field, while hashCode uses only appName.
 */
package jp.co.welrirel.android.passnow.notify;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import jp.co.welrirel.android.passnow.protocol.entry.NotifyRequestMessage;

public class NotifyItemData implements Parcelable{

    /**
     * Parcelable requires this static CREATOR field for rebuilding instances from a Parcel.
     */
    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<NotifyItemData> CREATOR = new NotifyItemDataCreator();
    /** 通知アイコン */
    private byte[] icon;
    /** 通知アプリ名 */
    private String appName;
    /** 通知パッケージ名 */
    private String packageName;
    /** 通知更新時刻 */
    private Long modifyTime;
    /** ステータスバー通知文字列 */
    private String tickerText;
    /** 通知タイトル */
    private String title;
    /** 通知テキスト */
    private String text;
    /** 通知サブテキスト */
    private String subText;
    /** 通知種別 */
    private Integer type;

    public NotifyItemData() {
        reset();
    }

    /**
     * readByteArray expects an array of the length that was written, and the leading int supplies
     * that length.
     */
    public NotifyItemData(Parcel source) {
        reset();

        byte[] img = new byte[source.readInt()];
        source.readByteArray(img);
        setIcon(img);
        setAppName(source.readString());
        setPackageName(source.readString());
        setTickerText(source.readString());
        setTitle(source.readString());
        setText(source.readString());
        setSubText(source.readString());
        setModifyTime(source.readLong());
    }

    /***
     * Construct NotifyItemData from raw arguments.
     *
     * @param packageName
     * @param appName
     * @param when
     * @param tickerText
     * @param title
     * @param contentText
     * @param contentInfo
     */
    public NotifyItemData(String packageName,
            String appName, long when, String tickerText,
            String title, String contentText, String contentInfo) {
        reset();

        setPackageName(packageName);
        setAppName(appName);

        // A time of zero means unset and is replaced by the current time.
        if (when != 0) {
            setModifyTime(when);
        } else {
            setModifyTime(System.currentTimeMillis());
        }

        // 電話関連のパッケージの場合はタイトルをtickerTextとして使用する
        if (getBrand().equals("DOCOMO") && getManufacturer().equals("SHARP")
                && (packageName.equals("com.android.dialer")
                        || packageName.equals("com.android.server.telecom")
                )) {
            setTickerText(title);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (packageName.equals("com.android.dialer")
                        || packageName.equals("com.android.server.telecom")
                )) {
            setTickerText(title);
        } else {
            setTickerText(tickerText);
        }

        // Null title, text and subtext become empty strings; the ticker may still be null.
        if (title != null) {
            setTitle(title);
        } else {
            setTitle("");
        }

        if (contentText != null) {
            setText(contentText);
        } else {
            setText("");
        }

        if (contentInfo != null) {
            setSubText(contentInfo);
        } else {
            setSubText("");
        }
    }

    /**
     * Copies the message fields as given, without the raw constructor's null-to-empty and ticker
     * rules; type stays 0.
     */
    public NotifyItemData(NotifyRequestMessage msg) {
        reset();
        setIcon(msg.icon);
        setAppName(msg.appName);
        setPackageName(msg.packageName);
        setTickerText(msg.tickerText);
        setTitle(msg.title);
        setText(msg.text);
        setSubText(msg.subText);
        setModifyTime(msg.notifyTime);

    }

    public String getBrand() {
        return Build.BRAND;
    }

    public void setType(Integer t) {
        this.type = t;
    }

    public void setModifyTime(Long time){
        this.modifyTime = time;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public void setPackageName(String packageName){
        this.packageName = packageName;
    }

    /**
     * 内容を削除する
     */
    public void reset() {
        // Time and type are reset to 0 rather than null; equals calls equals on both fields
        // directly.
        setIcon(null);
        setAppName(null);
        setPackageName(null);
        setModifyTime(0L);
        setTickerText(null);
        setTitle(null);
        setText(null);
        setSubText(null);
        setType(0);
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public byte[] getIcon() {
        return icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAppName(){
        return appName;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    @Override
    public boolean equals(Object obj){
        boolean result = false;
        // fieldsMatch gathers field mismatches; result takes it only when the types are equal.
        boolean fieldsMatch = true;

        if(obj != null){
            NotifyItemData item = null;

            try {
                // An argument that is not a NotifyItemData makes the cast throw, and the catch
                // returns false.
                item = (NotifyItemData) obj;

            } catch (Exception e) {
                return false;
            }

            // For each field pair, both null counts as equal; both non-null must hold equal
            // values; one null side is a mismatch.
            if (this.icon != null || item.icon != null) {
                if (this.icon != null && item.icon != null) {
                    if (item.icon.length != this.icon.length) {
                        fieldsMatch = false;
                    }
                    // Bytes are compared up to the shorter length; a difference in length was
                    // already marked as a mismatch above.
                    for (int i = 0, l = Math.min(item.icon.length, this.icon.length); i < l; i++) {
                        if (item.icon[i] != this.icon[i]) {
                            fieldsMatch = false;
                        }
                    }
                } else {
                    fieldsMatch = false;
                }
            }

            if (this.appName != null || item.appName != null) {
                if (this.appName != null && item.appName != null) {
                    if (!item.appName.equals(appName)) {
                        fieldsMatch = false;
                    }
                } else {
                    fieldsMatch = false;
                }
            }

            if (this.packageName != null || item.packageName != null) {
                if (this.packageName != null && item.packageName != null) {
                    if (!item.packageName.equals(packageName)) {
                        fieldsMatch = false;
                    }
                } else {
                    fieldsMatch = false;
                }
            }

            if (this.tickerText != null || item.tickerText != null) {
                if (this.tickerText != null && item.tickerText != null) {
                    if (!item.tickerText.equals(tickerText)) {
                        fieldsMatch = false;
                    }
                } else {
                    fieldsMatch = false;
                }
            }

            if (this.title != null || item.title != null) {
                if (this.title != null && item.title != null) {
                    if (!item.title.equals(title)) {
                        fieldsMatch = false;
                    }
                } else {
                    fieldsMatch = false;
                }
            }

            if (this.text != null || item.text != null) {
                if (this.text != null && item.text != null) {
                    if (!item.text.equals(text)) {
                        fieldsMatch = false;
                    }
                } else {
                    fieldsMatch = false;
                }
            }

            if (this.subText != null || item.subText != null) {
                if (this.subText != null && item.subText != null) {
                    if (!item.subText.equals(subText)) {
                        fieldsMatch = false;
                    }
                } else {
                    fieldsMatch = false;
                }
            }

            if (!item.modifyTime.equals(this.modifyTime)) {
                fieldsMatch = false;
            }

            if (item.type.equals(this.type)) {
                result = fieldsMatch;
            }
        }
        return result;
    }
    public String getPackageName(){
        return this.packageName;
    }
    public Long getModifyTime(){
        return this.modifyTime;
    }
    public String getTickerText(){
        return this.tickerText;
    }

    @Override
    public int hashCode() {
        // Only appName is hashed, giving -1 when it is null. Items that are equal have equal or
        // both-null appNames, so the hash agrees with equals.
        int ret = -1;
        if (appName != null) {
            ret = appName.hashCode();
        }
        return ret;
    }

    public String getTitle(){
        return title;
    }
    public String getText(){
        return text;
    }
    public String getSubText(){
        return subText;
    }
    public Integer getType(){
        return type;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The length goes first so the Parcel constructor can size its array. The field order here
        // must stay in step with that constructor.
        dest.writeInt(getIcon().length);
        dest.writeByteArray(getIcon());
        dest.writeString(getAppName());
        dest.writeString(getPackageName());
        dest.writeString(getTickerText());
        dest.writeString(getTitle());
        dest.writeString(getText());
        dest.writeString(getSubText());
        dest.writeLong(getModifyTime());
    }
}
