/*
 * Reads, stores and clears the paired-device record through the provider's PairDevices URI, using
 * the caller's Context. Reads map cursor columns by position against
 * PassnowProvider.pairDevicesColumns, while saves write the same columns by name, so both must
 * change together with that array.
 */
package jp.co.welrirel.android.passnow.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;

/**
 * PairDevicesテーブルにアクセスするクラス
 * <br>
 */
public class PairDeviceDao {

    private Context context;

    /**
     * コンストラクタ
     * @param context
     *            コンテキスト
     */
    public PairDeviceDao(Context context) {
        this.context = context;
    }

    /**
     * PairDevicesテーブルに登録されているペアリング先情報を取得する
     * 一件目だけ取得する
     * @return
     *            ペアリング先情報
     */
    public DeviceInfo getPairDeviceInfo() {
        // Stays null when the provider returns no cursor or the table is empty.
        DeviceInfo deviceInfo = null;

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    PassnowProvider.pairDevicesUri,
                    PassnowProvider.pairDevicesColumns,
                    null, null, null);
            if (cursor != null) {
                // No sort order is given, so when there are several rows, the record returned is
                // whichever row the query yields first.
                if (cursor.moveToFirst()) {
                    deviceInfo = new DeviceInfo();
                    // Indexes follow pairDevicesColumns: 0 is _id, 1 and 2 are the two MAC
                    // addresses, 4 is device, 5 is owner, 7 is has_telephony and 8 is app_version.
                    // Columns 3 (last_updated) and 6 (device_type) are not read.
                    deviceInfo.connectionId = cursor.getLong(0);
                    deviceInfo.btMacAddress = cursor.getString(1);
                    deviceInfo.wifiMacAddress = cursor.getString(2);
                    deviceInfo.deviceName = cursor.getString(4);
                    deviceInfo.isWifiDirectOwner = cursor.getInt(5) == 1;
                    // テーブルではintで保持しているのでboolに変換する
                    deviceInfo.hasTelephony = cursor.getInt(7) == 1;
                    deviceInfo.appVersion = cursor.getString(8);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return deviceInfo;
    }

    /**
     * ペアリング先情報をPairDevicesテーブルに保存する
     * @param deviceInfo
     *            ペアリング先情報
     */
    public void savePairDeviceInfo(DeviceInfo deviceInfo) {
        ContentValues values = new ContentValues();
        values.put("bluetooth_macaddress",
                deviceInfo.btMacAddress);
        values.put("wifidirect_macaddress",
                deviceInfo.wifiMacAddress);
        values.put("device",
                deviceInfo.deviceName);
        values.put("owner",
                deviceInfo.isWifiDirectOwner);
        values.put("has_telephony",
                deviceInfo.hasTelephony);
        values.put("app_version",
                deviceInfo.appVersion);
        // Each call inserts another row and leaves existing rows in place. The boolean owner and
        // telephony flags are read back by getPairDeviceInfo as integers compared with 1.
        context.getContentResolver().insert(PassnowProvider.pairDevicesUri, values);
    }

    /**
     * ペアリング先情報をPairDevicesテーブルから削除する
     */
    public void clearPairDeviceInfo() {
        // A null selection deletes every row in PairDevices.
        context.getContentResolver().delete(PassnowProvider.pairDevicesUri, null, null);
    }
}
