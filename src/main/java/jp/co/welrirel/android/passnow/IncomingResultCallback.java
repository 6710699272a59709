package jp.co.welrirel.android.passnow;

/**
 * 着信通知の結果を受け取るコールバック。
 */
class IncomingResultCallback implements ResultCallback {
	final PassnowIncomingShowActivity outer;

	IncomingResultCallback(PassnowIncomingShowActivity a) {
		outer = a;
	}

	/**
	 * 通知の通信完了時のコールバック。
	 * 
	 * @param success
	 *            成否
	 * @param text
	 *            定型文文字列
	 * @param index
	 *            定型文選択インデックス
	 */
	@Override
	public void onPairResult(boolean success, String text, int index) {
		// Restores originalLanguage and clears quickReplyShown first. finish runs on both success and
		// failure.
		outer.setLocale(outer.originalLanguage);
		outer.app.setQuickReplyShown(false);

		if (success) {
			outer.sendQuickReply(text, index);
		}
		// ここでActivityを破棄。
		outer.finish();
	}
}
