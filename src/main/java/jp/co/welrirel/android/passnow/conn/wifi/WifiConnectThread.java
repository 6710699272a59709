/*
 * Client side of a Wi-Fi pairing. It opens a TCP socket to the partner's address, trying the
 * shared port list, and hands a connected socket to ConnectionFunctionManager as a WF_CONNECT
 * thread. Any failure that ends the attempts is reported through cancelConnection with the
 * connection info's mode. cancel may run on another thread, so run reads the volatile socket field
 * into a local before each attempt.
 */
package jp.co.welrirel.android.passnow.conn.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import jp.co.welrirel.android.passnow.conn.ConnectionController;
import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.conn.ConnectionType;
import jp.co.welrirel.android.passnow.conn.NoOpConnectionController;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;

public class WifiConnectThread extends Thread {
	/**
	 * Same ports, in the same order, as WifiServerThread. Both sides start at index 0 and move to
	 * the next port after a BindException.
	 */
	private static final int[] PORTS = {56925, 58516, 60331};

	protected Context context;
	private volatile Socket socket;
	/**
	 * Set by cancel and also on a successful connect. Either one ends the attempt loop.
	 */
	private volatile boolean stopped;
	private int port;
	private String dstAddress; // 接続先ip
	private ConnectionInfo connectionInfo;
	private ConnectionFunctionManager connectionRegistry = ConnectionFunctionManager.getInstance();

	public WifiConnectThread(Context context, String ipaddress, ConnectionInfo connectionInfo) {
		if( DebugLog.debugEnabled ) DebugLog.logInfo("CONSTRACTOR dstAddress="+ipaddress);
		this.context = context;
		this.dstAddress = ipaddress;
		this.stopped = false;
		this.port = PORTS[0];
		// The first attempt uses this socket. After a SocketException it is replaced with a new
		// one.
		this.socket = new Socket();
		this.connectionInfo = connectionInfo;
	}

	/**
	 * Setting stopped before the close makes the loop stop even if the close throws. Clearing the
	 * field makes a later run pass return at its null check.
	 */
	public void cancel() {
		stopped = true;

		if( this.socket != null){
			// Closing also aborts a connect that is still pending.
			if( !this.socket.isClosed()){
				try {
					this.socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			this.socket = null;
		}

		stopped = true;
	}

	protected ConnectionController getConnectionCallback() {
		// Falls back to the NoOpConnectionController instance when the context does not implement
		// ConnectionController.
		return context != null && context instanceof ConnectionController ? (ConnectionController)context : NoOpConnectionController.getInstance();
	}

	@SuppressLint("NewApi")
	@Override
	public void run() {
		// Interactivity is read once and picks the connect timeout for every attempt: 5000 ms (5
		// s) when the device is interactive, 420000 ms (7 min) otherwise. API 20 and later use
		// isInteractive, older versions isScreenOn.
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		boolean isInteractive = false;
		if (FileUtils.isSdkAtLeast20()) {
			isInteractive = powerManager.isInteractive();
		} else {
			isInteractive = powerManager.isScreenOn(); 
		}		
		
		DebugLog.logDebug("run()");
		// There are at most three attempts, counted across all exception kinds. For example, a
		// BindException on 56925 switches to 58516 with i=1. A SocketException at i=1 retries
		// 58516 after 3 s. Any failure at i=2 reports cancelConnection.
		for(int i = 0; (i < 3) && !this.stopped; i++) {
			/*
			 *  既に接続済みなら抜ける
			 */
			if (getConnectionCallback().isCanceled()){
				// A cancel on the controller side is reported back through cancelConnection with
				// the mode, the same way as a failure.
				getConnectionCallback().cancelConnection(null, connectionInfo.getMode());
				return;
			}
			// cancel() may clear the field concurrently, so work on a local copy
			Socket currentSocket = this.socket;
			if (currentSocket == null) return;
			try {
				if (isInteractive) {
					currentSocket.connect((new InetSocketAddress(dstAddress, this.port)), 5000);
				}else {
					currentSocket.connect((new InetSocketAddress(dstAddress, this.port)), 420000);
				}
				// Marks success. The connected socket stays in the field for the hand-off after
				// the loop.
				stopped = true;
				break;
			} catch (BindException e) {
				Log.e("WifiConnectThread", "ConnectingThread ConnectingThread() connect BindException -- mPartnerPort=" + this.port);
				e.printStackTrace();
				// A BindException moves to the next port. After the third, failure is reported
				// with the connection info's mode.
				if(i < 2) {
					this.port = PORTS[i+1];
				} else {
					getConnectionCallback().cancelConnection(null, connectionInfo.getMode());
					return;
				}
			} catch (SocketException e) {
				// A refused connection (ConnectException) is a SocketException and is retried on
				// the same port. BindException is also a SocketException, which is why it is
				// caught first.
				try {
					Log.e("WifiConnectThread", "ConnectingThread ConnectingThread() connect SocketException -- mPartnerPort=" + this.port);
					e.printStackTrace();
					if( i >= 2){
						getConnectionCallback().cancelConnection(null, connectionInfo.getMode());
						return;
					}
					if( currentSocket.isConnected()){
						currentSocket.close();
					}

					// While the 3 s pause runs the field is null, so a cancel during the pause
					// only sets stopped. The new socket then goes unused, and run returns after
					// the loop.
					this.socket = null;
					Thread.sleep(3000L);
					// If the close or the sleep throws, this line is skipped and the field stays
					// null. The next pass then returns at its null check.
					this.socket = new Socket();
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				Log.e("WifiConnectThread", "ConnectingThread ConnectingThread() connect IOException");
				e.printStackTrace();
				getConnectionCallback().cancelConnection(null, connectionInfo.getMode());
				return;
			} catch (IllegalArgumentException e) {
				Log.e("WifiConnectThread", "ConnectingThread ConnectingThread() connect IllegalArgumentException");
				e.printStackTrace();
				getConnectionCallback().cancelConnection(null, connectionInfo.getMode());
				return;
			}
		}

		// A cancel ends the loop without a connected socket; nothing is started then.
		if (socket == null || !socket.isConnected()) return;
		int function = connectionInfo.getMode();
		// For mode 1000, its effective mode is used instead.
		if( function == 1000 ) {
			function = this.connectionInfo.getEffectiveMode();
		}
		// From here on the registry's thread owns the socket. This thread ends without closing it.
		connectionRegistry.startWifiThread(context, socket, dstAddress, connectionInfo, ConnectionType.WF_CONNECT, function);
	}
}
