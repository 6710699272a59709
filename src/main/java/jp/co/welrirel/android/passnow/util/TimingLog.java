package jp.co.welrirel.android.passnow.util;

/**
 * 時間測定式標定用クラス
 * 
 * アプリケーション動作各所で必要なログを出力するユーティリティクラス
 * 
 * <br/>現時点では未実装
 * 
 * 
 */
public final class TimingLog {
  /**
   * タイミングの出力
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void logTiming(String aMessage) {
  }

  /**
   * タイミングの出力
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void logStep(String aMessage) {
  }
}
