/*
 * Timer task that runs on the ConnectionTimer's thread and reports a connection timeout to the
 * connector through haltWifiDisconnect.
 */
package jp.co.welrirel.android.passnow.conn.wifi;

import java.util.TimerTask;

import jp.co.welrirel.android.passnow.util.DebugLog;

class ConnectionTimerTask extends TimerTask {
	final WifiConnector connector;

	ConnectionTimerTask( WifiConnector connector) {
		super();
		this.connector = connector;
	}

	@Override
	public void run() {
		DebugLog.logInfo("ConnectionTimer run()");
		this.connector.haltWifiDisconnect( "Trying Wifi Connection TimeOut" );
	}
}
