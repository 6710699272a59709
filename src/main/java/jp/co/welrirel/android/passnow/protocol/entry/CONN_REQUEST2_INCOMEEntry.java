/*
 * Builds an incoming connection request that also carries the device's current language code.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import java.util.Locale;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;

public class CONN_REQUEST2_INCOMEEntry extends IncomeRequestMessage {

    /** ローケル. */
    public String mLocale;

    /**
     * コンストラクタ.
     */
    public CONN_REQUEST2_INCOMEEntry() {
        // 処理なし
    }

    /**
     * コンストラクタ.
     *
     * @param connectionInfo 接続情報
     */
    public CONN_REQUEST2_INCOMEEntry(ConnectionInfo connectionInfo) {
        // The language is read at construction, e.g. "ja" under a Japanese default locale; the
        // no-argument constructor leaves mLocale null.
        super(connectionInfo);

        // ローケルを取得
        mLocale = Locale.getDefault().getLanguage();
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.CONN_REQUEST2_INCOME;
    }

}
