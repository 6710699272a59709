package jp.co.welrirel.android.passnow.util;

import android.util.Log;

/**
 * アプリケーションログ標定用クラス
 * 
 * アプリケーション動作各所で必要なログを出力するユーティリティクラス
 * 
 * 
 */
public final class AppLog {
  /**
   * エラー情報の出力
   * 
   * @param aTag
   *          タグ
   * @param aMessage
   *          メッセージ
   */
  public static void logError(String aTag, String aMessage) {
    // Always written, whatever the build type, unlike DebugLog's gated output.
    Log.e(aTag, aMessage);
  }

  /**
   * エラーメッセージの出力（タグ Application）
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void logAppError(String aMessage) {
    // The fixed tag "Application" keeps these lines separate from messages logged under
    // caller-supplied tags.
    Log.e("Application", aMessage);
  }

  /**
   * デバッグメッセージの出力
   * 
   * 未実装
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void debug(String aMessage) {
  }

  /**
   * 情報メッセージの出力
   * 
   * 未実装
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void info(String aMessage) {
  }

  /**
   * 警告メッセージの出力
   * 
   * 未実装
   * 
   * @param aMessage
   *          メッセージ
   */
  public static void warn(String aMessage) {
  }
}
