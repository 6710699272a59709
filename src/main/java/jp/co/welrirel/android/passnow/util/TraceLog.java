package jp.co.welrirel.android.passnow.util;

/**
 * トレースログ標定用クラス
 * 
 * アプリケーション動作各所で必要なログを出力するユーティリティクラス
 * 
 * ※現時点では未実装
 * 
 */
public final class TraceLog {
  /**
   * トレースの記録
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void logTrace(String aMessage) {
  }
}
