/*
 * Names which connection role produced a function's thread; new entries start at NOTBOOT.
 */
package jp.co.welrirel.android.passnow.conn;

public enum ConnectionType {
	NOTBOOT,

	BT_ACCEPT,

	BT_CONNECT,

	WF_ACCEPT,

	WF_CONNECT;
}
