/*
 * Writes Android log lines under the tag "Passnow", each prefixed with the calling class (or class
 * and method). It also turns integer state codes into fixed-width labels for those lines and times
 * sections of code. The enable flags are fixed when the class loads and are true only when the
 * platform build type is "eng". Verbose, debug and info output depend on these flags, while
 * warning and error output is always written. Caller names come from a fresh stack trace, skipping
 * every frame whose class name contains this class's simple name. Timers share one synchronized
 * map keyed by thread name plus caller, so a stop pairs only with a start made from the same
 * method in a thread of the same name.
 */
package jp.co.welrirel.android.passnow.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * デバッグログ標定用クラス
 * 
 * アプリケーション動作各所で必要なログを出力するユーティリティクラス
 * 
 * 
 */
public final class DebugLog {
  /**
   * 自クラス名（呼び出し元の判定用）
   */
  private static final String className = DebugLog.class.getSimpleName();

  /**
   * Verbose Log有効
   */
  public static final boolean verboseEnabled = Build.TYPE.equals("eng");

  /**
   * デバッグログ有効
   */
  public static final boolean debugEnabled = Build.TYPE.equals("eng");

  /**
   * 情報ログ有効
   */
  public static final boolean infoEnabled = Build.TYPE.equals("eng");

  /**
   * 警告ログ有効
   */
  public static final boolean warnEnabled = Build.TYPE.equals("eng");

  /**
   * タイマ保持配列
   */
  private static HashMap<String, Long> pendingTimes = new HashMap<String, Long>();

  /**
   * タイマ保持変数 処理開始前後のsystemTimeをLong型にキャストして保持
   */
  private static Map<String, Long> timestamps = Collections.synchronizedMap(new HashMap<String, Long>());


  /**
   * 更新種別 引数を文字列に変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param aConflictState
   *          ConflictState
   * @return String 変換された文字列
   */
  public static String describeConflictState(int aConflictState) {
    // Each known code maps to a label padded to 17 characters, so the columns line up in the log.
    String wString = null;

    switch (aConflictState) {
    case 0:
      wString = "NONE             ";
      break;

    case 1:
      wString = "CONFLICT         ";
      break;

    case 2:
      wString = "CONFLICT_ANDSHOW ";
      break;

    case 3:
      wString = "CONFLICT_SHOWONLY";
      break;

    case 4:
      wString = "QUEUEING         ";
      break;

    case 5:
      wString = "NOP              ";
      break;

    default:
      // Unknown codes are right-aligned in 17 characters between question marks, e.g. 9 becomes
      // "?", sixteen spaces, "9" and "?".
      wString = String.format("?%17d?", Integer.valueOf(aConflictState));
      break;
    }

    // The numeric code is always prefixed, so 2 yields "2#CONFLICT_ANDSHOW ".
    wString = "" + aConflictState + "#" + wString;
    return wString;
  }

  /**
   * 時間計測の開始
   */
  public static void markStartTime() {

    // キーを取得
    String wTimeKey = getTimerKey();

    // Only the first start for a key is kept, so a repeated call before the matching stop keeps
    // the earlier time and the measured span runs from that first start.
    if (timestamps.containsKey(wTimeKey) == false) {
      long wTime = System.currentTimeMillis();
      timestamps.put(wTimeKey, Long.valueOf(wTime));
    }
  }

  /**
   * 冗長メッセージの出力
   * 
   * 有効時にverbose情報を出力
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void logVerbose(String aMessage) {
    // Output appears only on "eng" builds. Unlike the other level methods, the prefix carries the
    // method name as well, e.g. "Foo.run():msg".
    if (infoEnabled) {
      Log.v("Passnow", String.format("%s:%s", getCallerName(), aMessage));
    }
  }

  /**
   * エラーメッセージと例外の出力
   * 
   * @param aMessage
   *          メッセージ
   * @param aTr
   *          例外
   */
  public static void logErrorWithThrowable(String aMessage, Throwable aTr) {
    // Always logged with the throwable's stack trace attached, and prefixed with the caller's
    // simple class name.
    Log.e("Passnow", String.format("%s:%s", getCallerClassName(), aMessage), aTr);
  }

  /**
   * 呼び出し元クラス名・メソッド名取得
   * 
   * 呼び出し元クラス名・メソッド名を取得
   * 
   * @return String 呼び出し元クラス名・メソッド名
   */
  private static String getCallerName() {
    String wCallerName = null;

    StackTraceElement wElements = null;

    // A new Throwable captures the current stack: this method first, then the DebugLog frames that
    // led here, then the first outside caller.
    StackTraceElement[] wStackElements = new Throwable().getStackTrace();

    for (StackTraceElement element : wStackElements) {
      // This is a substring test, so any class whose name contains the simple name, including
      // nested classes of DebugLog, is skipped as well.
      if (element.getClassName().contains(className)) {
        continue;
      }
      wElements = element;
      break;
    }

    // If every frame was skipped, the result stays null and the log prefix then reads "null".
    if (wElements != null) {
      String wClassName = wElements.getClassName();
      // Strips the package, so "a.b.Foo" gives "Foo". A nested class keeps its "$" part, e.g.
      // "Foo$1".
      int wDel = wClassName.lastIndexOf(".");
      wClassName = wClassName.substring(wDel + 1);
      // The result looks like "Foo.run()", with no arguments or line number.
      wCallerName = wClassName + "." + wElements.getMethodName() + "()";
    }

    return wCallerName;
  }

  /**
   * メッセージタイプ 引数 文字列に変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param anMessageType
   *          メッセージタイプ
   * @return String 変換された文字列
   */
  public static String describeMessageType(int anMessageType) {
    // Starts empty, so an unmapped type yields only the number and '#', e.g. 99 gives "99#".
    String wString = "";
    switch (anMessageType) {
      case 1:
        wString = "START_SERVER";
        break;
      case 9:
        wString = "STOP_SERVER";
        break;
      case 2:
        wString = "CREATE_PAIRSETTING";
        break;
      case 11:
        wString = "CREATE_PAIRSETTING_ABORT";
        break;
      case 10:
        wString = "REMOVE_PAIRSETTING";
        break;
      case 19:
        wString = "SEND_SMS";
        break;
      case 3:
        wString = "SEND_DIALSEND";
        break;
      case 4:
        wString = "SEND_DIALINCOMING";
        break;
      case 12:
        wString = "SESSION_BT";
        break;
      case 13:
        wString = "SESSION_WF";
        break;
      case 14:
        wString = "DISCONNECT_SESSION";
        break;
      case 15:
        wString = "EXCHANGE_DEVICEINFO";
        break;
      case 16:
        wString = "SESSIONED_REQUEST_CATALOG";
        break;
      case 17:
        wString = "SESSIONED_REQUEST_THUMB";
        break;
      case 18:
        wString = "SESSIONED_REQUEST_CONTENT";
        break;
      case 5:
        wString = "SEND_NOTIFY";
        break;
      case 7:
        wString = "SEND_ACTIONVIEW";
        break;
      case 6:
        wString = "TETHERCHANGE";
        break;
      case 8:
        wString = "CANCEL";
        break;
      case 0:
        wString = "NONE";
        break;
      case 10001:
        wString = "FORDEBUG_UPDATE_MYCATALOG";
        break;
      case 20:
        wString = "SEARCH";
        break;
      case 21:
        wString = "BOOKMARK";
        break;
      case 1001:
        wString = "CONNECTION_WIFIADHOC";
        break;
      case 1005:
        wString = "QUIT_WIFISESSION";
        break;
      case 1000:
        wString = "SEND_CONNECTION";
        break;
      default:
        break;
    }

    // The code prefix keeps every value traceable, e.g. 19 gives "19#SEND_SMS".
    wString = "" + anMessageType + "#" + wString;
    return wString;
  }

  /**
   * デバッグメッセージの出力
   * 
   * 有効時にデバッグメッセージを出力
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void logDebug(String aMessage) {
    if (debugEnabled) {
      // Debug output is written on "eng" builds only, prefixed with the caller's class name but
      // not the method.
      Log.d("Passnow", String.format("%s:%s", getCallerClassName(), aMessage));
    }
  }

  /**
   * 呼び出し元クラス名取得
   * 
   * 呼び出し元クラス名を取得
   * 
   * @return String 呼び出し元クラス名
   */
  private static String getCallerClassName() {
    String wCallerName = null;

    StackTraceElement wElements = null;
    // Uses the same stack walk as getCallerName but returns only the simple class name, or null
    // when no outside frame exists.
    StackTraceElement[] wStackElements = new Throwable().getStackTrace();
    for (StackTraceElement element : wStackElements) {
      if (element.getClassName().contains(className)) {
        continue;
      }

      wElements = element;
      break;
    }

    if (wElements != null) {
      String wClassName = wElements.getClassName();
      int wDel = wClassName.lastIndexOf(".");
      wCallerName = wClassName.substring(wDel + 1);
    }

    return wCallerName;
  }

  /**
   * 接続状態 引数を文字列に変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param aConnectionState
   *          接続状態
   * @return String 接続状態
   */
  public static String describeConnectionState(int aConnectionState) {
    String wString = null;

    // Unlike most converters here, the result has no numeric prefix, and unknown codes give
    // "Unknown!!".
    switch (aConnectionState) {
      case 0:
        wString = "STATE_NONE";
        break;

      case 1:
        wString = "STATE_LISTEN";
        break;

      case 2:
        wString = "STATE_CONNECTING";
        break;

      case 3:
        wString = "STATE_CONNECTED";
        break;

      default:
        wString = "Unknown!!";
        break;
    }

    return wString;
  }

  /**
   * Info Log 情報ログの出力
   * 
   * 有効時に、情報ログを出力
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void logInfo(String aMessage) {
    if (DebugLog.verboseEnabled) {
      // Written only on "eng" builds, with the caller's class name as prefix.
      Log.i("Passnow", String.format("%s:%s", getCallerClassName(), aMessage));
    }
  }

  /**
   * タイマキー 文字取得
   * 
   * タイマ保持配列用キー文字列を取得
   * 
   * @return String キーID
   */
  private static String getTimerKey() {

    // スレッド名取得
    String wThreadID = Thread.currentThread().getName();

    // 呼び出し元クラス名・メソッド名取得
    String wCallerName = getCallerName();

    // For example, thread "main" calling from Foo.load gives "main - Foo.load()". Because
    // getCallerName skips DebugLog frames, startTimer and stopTimer called from that same method
    // build the same key. Calls from a different method or a differently named thread do not pair
    // up.
    String wKey = "" + wThreadID + " - " + wCallerName;

    return wKey;
  }

  /**
   * ペアリング状態 文字列変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param aBondState
   *          ペアリング状態
   * @return String ペアリング状態
   */
  public static String describeBondState(int aBondState) {
    String wString = null;

    // Labels follow the platform's BluetoothDevice bond constants. Any other value gives
    // "Unknown!!" with no number.
    switch (aBondState) {
    case BluetoothDevice.BOND_NONE:
      wString = "BOND_NONE";
      break;

    case BluetoothDevice.BOND_BONDING:
      wString = "BOND_BONDING";
      break;

    case BluetoothDevice.BOND_BONDED:
      wString = "BOND_BONDED";
      break;

    default:
      wString = "Unknown!!";
      break;
    }

    return wString;
  }

  /**
   * 警告メッセージの出力
   * 
   * 常時警告メッセージを出力
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void logWarning(String aMessage) {
    // Warnings are written whatever the build type.
    Log.w("Passnow", String.format("%s:%s", getCallerClassName(), aMessage));
  }

  /**
   * 状態 引数 文字列に変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param status
   *          状態
   * @return String 変換された文字列
   */
  public static String describeStatus(int status) {
    String wString = null;

    switch (status) {
    case 0:
      wString = "STATUS_NONE";
      break;
    case 1:
      wString = "STATUS_BT";
      break;
    case 2:
      wString = "STATUS_WIFI_D";
      break;
    case 3:
      wString = "STATUS_RECONN";
      break;
    case 4:
      wString = "STATUS_CONFLICT";
      break;
    case 5:
      wString = "STATUS_BIDIRECT";
      break;

    default:
      wString = "Unknown!!";
      break;
    }

    // Unknown codes still get the numeric prefix, e.g. 7 gives "7#Unknown!!".
    wString = "" + status + "#" + wString;
    return wString;
  }

  /**
   * エラーメッセージの出力
   * 
   * 常時エラーメッセージを出力
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void logErrorMessage(String aMessage) {
    // Errors are always written, with no throwable attached.
    Log.e("Passnow", String.format("%s:%s", getCallerClassName(), aMessage));
  }

  /**
   * 接続状態 文字列変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param aConnectionStateMapValue
   *          接続状態
   * @return String 変換された文字列
   */
  public static String describeConnection(int aConnectionStateMapValue) {
    String wString = null;

    switch (aConnectionStateMapValue) {
    case 0:
      wString = "CONN_NONE";
      break;

    case 1:
      wString = "CONN_CONNECTING";
      break;

    case 2:
      wString = "CONN_CONNECTED";
      break;

    default:
      wString = "Unknown!!";
      break;
    }

    // For example, 1 gives "1#CONN_CONNECTING".
    wString = "" + aConnectionStateMapValue + "#" + wString;
    return wString;
  }

  /**
   * 時間計測開始
   * 
   * @param aMessage
   *          ログ出力メッセージ
   */
  public static void startTimer(String aMessage) {
    // キーを取得
    String wTimeKey = getTimerKey();

    // Behaves like markStartTime but also writes the message through logVerbose when a new start
    // is recorded. A repeated start writes nothing.
    if (timestamps.containsKey(wTimeKey) == false) {
      long wTime = System.currentTimeMillis();
      timestamps.put(wTimeKey, Long.valueOf(wTime));
      // logVerbose reports the outside caller, not startTimer, because its stack walk skips
      // DebugLog frames.
      logVerbose(aMessage);
    }
  }

  /**
   * ピア状態 引数を文字列に変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param anWifiP2pPeerStatus
   *          ピア状態
   * @return String 変換された文字列
   */
  public static String describePeerStatus(int anWifiP2pPeerStatus) {
    String wString = null;

    switch (anWifiP2pPeerStatus) {
    case WifiP2pDevice.CONNECTED:
      wString = "CONNECTED";
      break;
    case WifiP2pDevice.FAILED:
      wString = "FAILED";
      break;
    case WifiP2pDevice.INVITED:
      wString = "INVITED";
      break;
    case WifiP2pDevice.AVAILABLE:
      wString = "AVAILABLE";
      break;
    case WifiP2pDevice.UNAVAILABLE:
      wString = "UNAVAILABLE";
      break;
    default:
      break;
    }

    // An unmatched status leaves wString null, and string concatenation turns that into "null",
    // e.g. 9 gives "9#null".
    wString = "" + anWifiP2pPeerStatus + "#" + wString;
    return wString;
  }

  /**
   * 時間計測終了
   * 
   * @param aMessage
   *          ログ出力メッセージ
   */
  public static void stopTimer(String aMessage) {
    // キーを取得
    String wTimeKey = getTimerKey();

    // Nothing is logged when no start was recorded under this key.
    if (timestamps.containsKey(wTimeKey)) {
      long wTime = timestamps.get(wTimeKey).longValue();
      // Uses wall-clock milliseconds: a start at 1000 and a stop at 1250 log "msg #process time:
      // 250 ms". Changing the system clock in between shifts the result.
      long wTimeDiff = System.currentTimeMillis() - wTime;

      // Goes through logVerbose, so the time appears only on "eng" builds, but the entry is
      // removed either way.
      logVerbose(aMessage + " #" + "process time: " + wTimeDiff + " ms");

      // タイマクリア
      timestamps.remove(wTimeKey);
    }
  }

  /**
   * 
   * Wi-Fi D ERROR 引数を文字列に変換
   * 
   * 引数を文字列へ変換し、表示させるメソッド
   * 
   * @param anWifiP2pManagerError
   *          Wi-Fi D ERROR
   * @return String 変換された文字列
   */
  public static String describeP2pError(int anWifiP2pManagerError) {
    String wString = null;

    switch (anWifiP2pManagerError) {
    case WifiP2pManager.ERROR:
      wString = "ERROR";
      break;
    case WifiP2pManager.P2P_UNSUPPORTED:
      wString = "P2P_UNSUPPORTED";
      break;
    case WifiP2pManager.BUSY:
      wString = "BUSY";
      break;
    case WifiP2pManager.NO_SERVICE_REQUESTS:
      wString = "NO_SERVICE_REQUESTS";
      break;
    default:
      break;
    }
    // Returns null for codes other than the four WifiP2pManager reasons, and adds no numeric
    // prefix.
    return wString;
  }

  /**
   * 転送結果 引数を文字列に変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param aTransferResult
   *          転送結果
   * @return String 変換された文字列
   */
  @SuppressLint("DefaultLocale")
  public static String describeTransferResult(int aTransferResult) {
    String wString = null;

    switch (aTransferResult) {
    case 0:
      wString = "SUCCEDED   ";
      break;

    case -1:
      wString = "FAILED     ";
      break;

    case -2:
      wString = "CANCELED   ";
      break;

    case -3:
      wString = "STORAGEFULL";
      break;

    default:
      // Unknown results are padded to the 11-character label width, e.g. 5 gives "?", ten spaces,
      // "5" and "?".
      wString = String.format("?%11d?", aTransferResult);
      break;
    }

    return wString;
  }

  /**
   * デバイス種別 引数を文字列に変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param anDeviceType
   *          デバイス種別
   * @return String 変換された文字列
   */
  @SuppressLint("DefaultLocale")
  public static String describeDeviceType(int anDeviceType) {
    String wString = null;

    switch (anDeviceType) {
    case 0:
      wString = "ALLDEVICES";
      break;

    case 1:
      wString = "BLUETOOTH ";
      break;

    case 2:
      wString = "WIFIDIRECT";
      break;

    default:
      // Unknown types are right-aligned to the 10-character label width between question marks.
      wString = String.format("?%10d?", anDeviceType);
      break;
    }

    return wString;
  }

  /**
   * 照合結果 引数を文字列に変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param anMatchResult
   *          照合結果
   * @return String 変換された文字列
   */
  @SuppressLint("DefaultLocale")
  public static String describeMatchResult(int anMatchResult) {
    String wString = null;

    switch (anMatchResult) {
    case 1:
      wString = "MATCH    ";
      break;

    case 2:
      wString = "DIFFERENT";
      break;

    case 0:
      wString = "NOTHING  ";
      break;

    default:
      // Zero-padded to nine characters, e.g. 42 gives "?000000042?" and -5 gives "?-00000005?".
      wString = String.format("?%09d?", anMatchResult);
      break;
    }

    return wString;
  }

  /**
   * Wifi状態 文字列変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param aWifiState
   *          Wifi状態
   * @return String 変換された文字列
   */
  public static String describeWifiState(int aWifiState) {
    String wString = null;

    switch (aWifiState) {
    case WifiManager.WIFI_STATE_DISABLING:
      wString = "WIFI_STATE_DISABLING";
      break;

    case WifiManager.WIFI_STATE_DISABLED:
      wString = "WIFI_STATE_DISABLED ";
      break;

    case WifiManager.WIFI_STATE_ENABLING:
      wString = "WIFI_STATE_ENABLING ";
      break;

    case WifiManager.WIFI_STATE_ENABLED:
      wString = "WIFI_STATE_ENABLED  ";
      break;

    case WifiManager.WIFI_STATE_UNKNOWN:
      wString = "WIFI_STATE_UNKNOWN  ";
      break;

    default:
      // Right-aligned in 20 characters to match the padded labels.
      wString = String.format("?%20d?", aWifiState);
      break;
    }

    return wString;
  }

  /**
   * リンク状態 文字列へ変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param anState
   *          リンク状態
   * @return String 変換された文字列
   */
  public static String describeLinkState(int anState) {
    String wString = null;

    switch (anState) {
    case BluetoothAdapter.STATE_CONNECTED:
      wString = "STATE_CONNECTED    ";
      break;

    case BluetoothAdapter.STATE_CONNECTING:
      wString = "STATE_CONNECTING   ";
      break;

    case BluetoothAdapter.STATE_DISCONNECTED:
      wString = "STATE_DISCONNECTED ";
      break;

    case BluetoothAdapter.STATE_DISCONNECTING:
      wString = "STATE_DISCONNECTING";
      break;

    case BluetoothAdapter.STATE_OFF:
      wString = "STATE_OFF          ";
      break;

    case BluetoothAdapter.STATE_ON:
      wString = "STATE_ON           ";
      break;

    case BluetoothAdapter.STATE_TURNING_OFF:
      wString = "STATE_TURNING_OFF  ";
      break;

    case BluetoothAdapter.STATE_TURNING_ON:
      wString = "STATE_TURNING_ON   ";
      break;

    default:
      // Right-aligned in 19 characters, the width of the longest label.
      wString = String.format("?%19d?", anState);
      break;
    }

    return wString;
  }

  /**
   * 結果コード 引数を文字列へ変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param aResultCode
   *          結果コード
   * @return String 変換された文字列
   */
  public static String describeResultCode(int aResultCode) {
    String wString = null;

    switch (aResultCode) {
    case 0:
      wString = "NORMAL";
      break;

    case 1:
      wString = "ERROR ";
      break;

    case 2:
      wString = "CANCEL";
      break;

    default:
      // Zero-padded to six digits, e.g. 7 gives "?000007?".
      wString = String.format("?%06d?", aResultCode);
      break;
    }

    return wString;
  }

  /**
   * 有効無効 文字列に変換
   * 
   * 引数をString型に変換し、出力
   * 
   * @param anEnableState
   *          有効無効状態
   * @return String 変換された文字列
   */
  public static String describeEnableState(int anEnableState) {
    String wString = null;
    // 2 means enabled, 1 disabled and 0 current. Other values are zero-padded to eight digits,
    // e.g. 3 gives "?00000003?".
    switch (anEnableState) {
    case 2:
      wString = "ENABLED ";
      break;

    case 1:
      wString = "DISABLED";
      break;

    case 0:
      wString = "CURRENT ";
      break;

    default:
      wString = String.format("?%08d?", anEnableState);
      break;
    }
    return wString;
  }
}
