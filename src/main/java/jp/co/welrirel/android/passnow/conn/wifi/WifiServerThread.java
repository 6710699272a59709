/*
 * Owner side of a Wi-Fi pairing. The constructor binds a ServerSocket, trying up to three ports.
 * run then accepts connections until the thread is stopped. Each accepted socket goes to
 * ConnectionFunctionManager as a WF_ACCEPT thread, gets a start message, and stops the
 * controller's connecting timer. cancel closes the server socket, which unblocks accept. The
 * finally block closes the socket however run ends.
 */
package jp.co.welrirel.android.passnow.conn.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import jp.co.welrirel.android.passnow.conn.ConnectionController;
import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.conn.ConnectionType;
import jp.co.welrirel.android.passnow.conn.NoOpConnectionController;
import jp.co.welrirel.android.passnow.conn.PairConnection;
import jp.co.welrirel.android.passnow.protocol.entry.CommWfStartMessage;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;

public class WifiServerThread extends Thread {
	/**
	 * Same ports, in the same order, as WifiConnectThread. Both sides start at index 0 and move on
	 * after a BindException.
	 */
	private static final int[] PORTS = {56925, 58516, 60331};

	protected Context context;
	private volatile boolean stopped = false;
	private ServerSocket serverSocket;
	private ConnectionInfo connectionInfo;
	private int port;
	private String macAddress;
	private ConnectionFunctionManager connectionRegistry = ConnectionFunctionManager.getInstance();

	/**
	 * Binding happens here, before start, so a bind failure reaches the caller as an exception and
	 * the thread never runs.
	 */
	public WifiServerThread(Context context, String macAddress, ConnectionInfo connectionInfo) throws IOException {
		this.stopped = false;
		this.context = context;
		this.port = PORTS[0];
		this.connectionInfo = connectionInfo;
		this.macAddress = macAddress;		

		if (this.serverSocket == null){
			this.serverSocket = createServerSocket();
		}

		this.setName("WifiServerThread");
	}

	/**
	 * Closing the socket makes a blocked accept throw a SocketException. run then leaves through
	 * its IOException branch and finally block.
	 */
	public void cancel() {
		try {
			if (this.serverSocket != null) {
				this.serverSocket.close();
				this.serverSocket = null;
				if (DebugLog.debugEnabled) DebugLog.logDebug("cancel() socket closed");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.stopped = true;
	}

	@SuppressLint("NewApi")
	protected ServerSocket createServerSocket() throws IOException {
		ServerSocket serversocket = null;		

		if (DebugLog.debugEnabled) DebugLog.markStartTime();

		for (int i = 0; i < 3; i++) {
			try {
				PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				boolean isInteractive = false;
				if (FileUtils.isSdkAtLeast20()) {
					isInteractive = powerManager.isInteractive();
				} else {
					isInteractive = powerManager.isScreenOn(); 
				}
				if (isInteractive) {
					serversocket = new ServerSocket( this.port, 5000 );
				}else {
					serversocket = new ServerSocket( this.port, 420000 );
				}
				// A bound socket ends the loop. Every other path throws, so the method either
				// throws or returns a bound socket.
				break;
			} catch (BindException e) {
				Log.e("WifiServerThread", "Wifi Server new seversocket BindException");
				if (i < 2) {
					this.port = PORTS[i+1];
				} else {
					e.printStackTrace();
					this.port = -1;
					throw new BindException( "Wifi Server new seversocket BindException over 3'th" );
				}
			} catch (IOException e) {
				Log.e("WifiServerThread", "Wifi Server new seversocket IOException");
				e.printStackTrace();
				this.port = -1;
				throw new IOException( "Wifi accept IOException" );
			}
		}

		if( DebugLog.debugEnabled ) DebugLog.stopTimer( "[WF] create Server Socket" );

		return serversocket;
	}

	protected ConnectionController getConnectionCallback() {
		return context != null && context instanceof ConnectionController ? (ConnectionController)context : NoOpConnectionController.getInstance();
	}

	@Override
	public void run() {
		DebugLog.logInfo("run()");

		try {
			// Accepts connections one after another until stopped is set.
			while (!this.stopped) {
				// cancel() may clear the field concurrently, so work on a local copy
				ServerSocket currentSocket = this.serverSocket;
				if (currentSocket == null) return;
				if (this.stopped) return;

				DebugLog.logInfo("WifiServerThread.run() -> accept()");
				// Blocks until the partner connects or cancel closes the socket.
				Socket clientSocket = currentSocket.accept();
				DebugLog.logInfo("WifiServerThread.run() <- accept()");
				
				// Checked after accept because cancel may run while accept is blocked.
				if( this.stopped ) { clientSocket.close(); return; }

				// The effective mode is always used here. The client thread uses it only when the
				// mode is 1000.
				int function = this.connectionInfo.getEffectiveMode();
				// The result must be a PairConnection, or the cast throws. The registry's thread
				// owns clientSocket from here on.
				PairConnection connection = (PairConnection) connectionRegistry.startWifiThread(this.context, clientSocket, macAddress, connectionInfo, ConnectionType.WF_ACCEPT, function);
				// The start message goes out before the connecting timer is stopped for the next
				// accept.
				connection.sendQuietly(new CommWfStartMessage());

				if( this.stopped ) { return; }

				// Goes through the controller rather than the connector, which starts this thread.
				getConnectionCallback().stopConnectingTimer();
			}

			// Reached only when stopped is seen at the top of the loop.
			if( DebugLog.debugEnabled ) DebugLog.stopTimer( "[WF] receive finish " );
			return;
		} catch (BindException e) {
			Log.e("WifiServerThread", "Sync Server: accept BindException");
			e.printStackTrace();
			getConnectionCallback().cancelConnection(null, connectionInfo.getMode());
			return;
		} catch (IOException e) {
			Log.e("WifiServerThread", "Sync Server: accept IOException");
			e.printStackTrace();
		} catch (SQLiteException e){
			Log.e("WifiServerThread", "Sync Server: accept SQLiteException");
			e.printStackTrace();
			getConnectionCallback().cancelConnection(null, connectionInfo.getMode());
		} finally {
			// Runs on every exit, including the early returns, so the listening port is released.
			// It uses a local copy because cancel may clear the field at the same time.
			try {
				ServerSocket currentSocket = this.serverSocket;
				if (currentSocket != null) {
					currentSocket.close();
					this.serverSocket = null;
				}
			} catch (IOException e) {
				Log.e("WifiServerThread", "WifiServerThread run() socket closed -- IOException");
				e.printStackTrace();
			}
			DebugLog.logInfo("WifiServerThread.end()");
		}
		return;
	}
}
