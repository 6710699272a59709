package jp.co.welrirel.android.passnow.conn;

/**
 * BT_* states belong to Bluetooth, WAIT and WFDI_* to Wi-Fi Direct. The receiver cancels on P2P
 * off only in the Wi-Fi Direct group.
 */
enum ConnectionState {// 接続状態
	NONE,
	/** 機器間接続 Bluetooth接続待ちを意味するステータス定数 */
	BT_LISN,
	/** 機器間接続 Bluetooth接続試行中を意味するステータス定数 */
	BT_CONN,
	/**
	 * 機器間接続 Bluetooth接続成功後のアプリ間のI/Oを意味するステータス定数 (Bluetooth通信)
	 */
	BT_EXCH,
	/**
	 * 機器間接続 Bluetooth接続成功後のファイル同期処理を意味するステータス定数 (Bluetooth通信)
	 */
	BT_SYNC,
	/** 機器間接続 WI-FI Direct接続待ちを意味するステータス定数 */
	WAIT,
	/** 機器間接続 WI-FI Direct接続試行中を意味するステータス定数 */
	WFDI_CONN,
	/**
	 * 機器間接続 WI-FI Direct接続成功後のアプリ間のI/Oを意味するステータス定数 (WI-FI Direct通信)
	 */
	WFDI_EXCH,
	/**
	 * 機器間接続 WI-FI Direct接続成功後のファイル同期処理を意味するステータス定数 (WI-FI Direct通信)
	 */
	WFDI_SYNC,
	/** 全ての機器間接続処理の停止を意味するステータス定数 */
	STOP }
