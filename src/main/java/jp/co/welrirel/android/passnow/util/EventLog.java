package jp.co.welrirel.android.passnow.util;

/**
 * イベントログ標定用クラス
 * 
 * <br/>アプリケーション動作各所で必要なログを出力するユーティリティクラス
 * 
 * <br/>現時点は未実装
 * 
 * 
 */
public final class EventLog {
  /**
   * イベントの出力
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void logInfoEvent(String aMessage) {
  }

  /**
   * イベントの出力
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void logVerboseEvent(String aMessage) {
  }
}
