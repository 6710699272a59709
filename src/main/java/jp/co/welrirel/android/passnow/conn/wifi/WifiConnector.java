/*
 * Manages one Wi-Fi pairing session, either as Wi-Fi P2P group owner or as a client joining the
 * partner's access point. An owner creates a P2P group and runs a WifiServerThread that accepts
 * the partner. A client disconnects its current network, adds and enables the partner's WPA
 * network, and later runs a WifiConnectThread to the partner's IP address. The 30 s
 * ConnectionTimer, the isGroupCreated flag and the application are package-visible so that the
 * group listeners and the timer task can change them. stopWifiConnection undoes the session: it
 * removes the group or the added network and re-enables the network remembered as current before
 * pairing.
 */
package jp.co.welrirel.android.passnow.conn.wifi;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import java.io.IOException;
import java.util.List;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.conn.ConnectionController;
import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.conn.AbstractConnectionThread;
import jp.co.welrirel.android.passnow.conn.NoOpConnectionController;
import jp.co.welrirel.android.passnow.util.DebugLog;

public class WifiConnector {
	/**
	 * Credentials of the partner's access point. connectToAdhocAccessPoint sets them, and
	 * stopWifiConnection clears them on the client side.
	 */
	String ssid = "";
	String password = "";
	Context context;
	/**
	 * Null when the connector was built without a context. CreateGroupListener uses it to toggle
	 * Wi-Fi.
	 */
	PassnowApplication application;

	private ConnectionInfo connectionInfo;

	// パートナーのIPアドレス
	private String partnerIpAddress;

	private boolean isOwner;

	private WifiConnectThread clientThread;
	private WifiServerThread serverThread;
    private WifiP2pManager p2pManager;
	private WifiP2pManager.Channel p2pChannel;
	/**
	 * Replaced by every setupConnection. The create-group listener and connectToAdhocAccessPoint
	 * start or restart it.
	 */
	ConnectionTimer connectionTimer;

	private ConnectionFunctionManager connectionRegistry = ConnectionFunctionManager.getInstance();

	private String macAddress;

	/**
	 * Set by CreateGroupListener.onSuccess and cleared by RemoveGroupListener.onSuccess. It
	 * controls whether createGroup and removeGroup are called.
	 */
	boolean isGroupCreated;

	/**
	 * Network id that addNetwork returned for the partner's access point, or -1. While it is 0 or
	 * more, addAdhocNetwork adds nothing. stopWifiConnection removes that network but keeps the
	 * id.
	 */
	private int connectNetworkId = -1;

	/**
	 * The network that was current before pairing, or -1. Only the first one found is kept, and
	 * stopWifiConnection re-enables it on the client side.
	 */
	private int recentConnectNetworkId = -1;

	@SuppressWarnings("deprecation")
	public WifiConnector(Context context, String macAddress, boolean isOwner, ConnectionInfo connectionInfo) {
		if(DebugLog.debugEnabled) DebugLog.logDebug("CONSTRACTOR  macAddress="+macAddress+" owner="+isOwner);

		this.context = context;
		// The application context must be a PassnowApplication, or the cast throws.
		this.application = context != null ? (PassnowApplication)context.getApplicationContext() : null;
		this.macAddress = macAddress;
		this.isOwner = isOwner;
		this.partnerIpAddress= null;
		this.isGroupCreated = false;
		this.connectionInfo = null;
		this.connectNetworkId = -1;

		if (this.context != null) {
			this.p2pManager = (WifiP2pManager)this.context.getSystemService(Context.WIFI_P2P_SERVICE);
			// The channel is bound to the main looper, so the P2P listener callbacks run on the
			// main thread.
			this.p2pChannel = this.p2pManager.initialize(this.context, this.context.getMainLooper(), null);
			this.application.setWifiP2pChannel(this.p2pChannel);
			// Must run before createGroup, because the group's success callback starts the
			// connectionTimer created here.
			setupConnection(connectionInfo);

			if (this.isOwner) {
				createGroup();
			}else {
				// A client first drops its current Wi-Fi connection and remembers it, so that it
				// can join the partner's access point later.
				forgetCurrentConnectAccessPoint();
			}
		}
	}

	public void onStop() {
	}

	protected ConnectionController getConnectionCallback() {
		// Falls back to the NoOpConnectionController instance when the context does not implement
		// ConnectionController.
		return context != null && context instanceof ConnectionController ? (ConnectionController)context : NoOpConnectionController.getInstance();
	}

	public void requestConnectionInfo() {
		DebugLog.logInfo("requestConnectionInfo() mIsGroupCreated=" + this.isGroupCreated);
		// Only an owner without a group creates one. A client does nothing here.
		if( this.isOwner && !this.isGroupCreated ) createGroup();
	}

	public void createGroup() {
		DebugLog.logDebug("createGroup()");
		// Asynchronous. The outcome arrives later in CreateGroupListener.
		this.p2pManager.createGroup(this.p2pChannel, new CreateGroupListener(this));
	}

	public void stopConnectingTimer(){
		DebugLog.logInfo("stopConnectingTimer()");
		if( this.connectionTimer != null ) this.connectionTimer.stopTimer();
	}

	public void startConnectingTimer(){
		DebugLog.logInfo("startConnectingTimer()");
		// restartTimer cancels any pending task and schedules a new 30 s one.
		if( this.connectionTimer != null ) this.connectionTimer.restartTimer();
	}

	// ストップ
	public void stopWifiConnection() {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		if(DebugLog.debugEnabled) DebugLog.logDebug("[Wifi-D] stopWifiConnection()");

		// Teardown order is timer, then the server and client threads, then the group or network
		// settings. The thread fields are cleared, so a later setupConnection or connectAdhoc can
		// start new threads.
		stopConnectingTimer();
		if( this.serverThread != null ) {
			this.serverThread.cancel();
			this.serverThread = null;
		}

		if( this.clientThread != null ){
			this.clientThread.cancel();
			this.clientThread = null;
		}

		if (this.isOwner) {
            if(DebugLog.debugEnabled) DebugLog.logDebug("[Wifi-D] group owner -> removeGroup() mIsGroupCreated=" + this.isGroupCreated);
            // A group that was never reported as created is not removed. The flag changes only
            // when RemoveGroupListener reports success.
            if( this.isGroupCreated ) this.p2pManager.removeGroup(this.p2pChannel, new RemoveGroupListener(this));
        }else{
            if(DebugLog.debugEnabled) DebugLog.logDebug("[Wifi-D] client -> remove mConnectNetworkId=" + this.connectNetworkId + " and restore " + this.recentConnectNetworkId);
            if (this.connectNetworkId != -1) {
                // Removes the partner network that addAdhocNetwork added, and saves the change.
                wifiManager.removeNetwork(this.connectNetworkId );
                wifiManager.saveConfiguration();
            }

            if (this.recentConnectNetworkId != -1) {
                // With disableOthers set to true, the remembered network becomes the only enabled
                // one, so the device goes back to it.
                wifiManager.enableNetwork(this.recentConnectNetworkId, true);
            }

            this.ssid = "";
            this.password = "";
        }
	}

	public void connectAdhoc() {
		if(DebugLog.debugEnabled) DebugLog.logInfo("connectAdhoc()");
		// Starting the client thread also marks this side as non-owner in the controller. The
		// pending timeout is stopped before the thread takes over.
		getConnectionCallback().setOwner(false);
		stopConnectingTimer();

		// Only one client thread per session. The field is cleared only by stopWifiConnection, so
		// a second call just logs.
		if(clientThread == null){
			DebugLog.logInfo("connectAdhoc() function=" + DebugLog.describeMessageType(connectionInfo.getEffectiveMode()) );
			// setPartnerIpAddress must come first. Without it the address is null, and the thread
			// fails through its IllegalArgumentException branch.
			clientThread = new WifiConnectThread(context, this.partnerIpAddress, connectionInfo);
			clientThread.start();
		} else {
			DebugLog.logErrorMessage("connectAdhoc() mConnectThread already exists.");
		}
	}

	/**
	 * Returns true only when the partner network has an id and enableNetwork succeeds for it with
	 * the others disabled. Success restarts the 30 s timeout. Any other outcome returns false.
	 */
	public boolean connectToAdhocAccessPoint(String ssid, String password) {
		if( DebugLog.debugEnabled) DebugLog.logDebug("connectWifiAdhocAccessPoint() ssid=" + ssid);
		this.ssid = ssid;
		this.password = password;

		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		try {
			// Adds the network only on the first call for this connector. Later calls reuse
			// connectNetworkId.
			addAdhocNetwork(ssid, password);
			if( this.connectNetworkId >= 0 ){
				// Only the first CURRENT network with a different SSID is remembered for
				// restoring, unless forgetCurrentConnectAccessPoint already remembered one.
				String checkSSID = "";
				for( WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
					// Configured SSIDs are stored in quotes, so the quotes are stripped before
					// comparing. For example, "Home" in quotes becomes Home.
					checkSSID = config.SSID.replace("\"", "");
					if(DebugLog.debugEnabled) DebugLog.logDebug("c0.SSID=" + config.SSID + " status=" + DebugLog.describeEnableState(config.status));
					if( ((config.status ==  WifiConfiguration.Status.CURRENT))) {
						if (!ssid.equals(checkSSID)){
							if( this.recentConnectNetworkId == -1) {
								this.recentConnectNetworkId = config.networkId;
								DebugLog.logDebug("disable mRecentConnectNetworkId = " + this.recentConnectNetworkId + ":ssid=" + checkSSID);
								if(DebugLog.debugEnabled) DebugLog.logDebug("checkSSID=" + checkSSID + " mRecentConnectNetworkId=" + this.recentConnectNetworkId);
							}
						}
					}

					if (!ssid.equals(checkSSID)) {
						DebugLog.logDebug("disabled c0.networkId = " + config.networkId + ":ssid=" + checkSSID);
						// Despite the log text, every network other than the partner's is enabled
						// here without disabling others. The enableNetwork call with true that
						// follows then disables all of them.
						wifiManager.enableNetwork(config.networkId, false);
					}
				}
				if( wifiManager.enableNetwork(this.connectNetworkId, true)) {
					DebugLog.logDebug("enable networkId = " + this.connectNetworkId + ":ssid=" + checkSSID);
					this.connectionTimer.restartTimer();
					return true;
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
        return false;
    }

	public String getQuotedSsid() {
		// For example, ssid abc gives "abc" with quotes, the form that WifiConfiguration.SSID
		// uses.
		return "\"".concat(this.ssid).concat("\"");
	}

	public String getSsid() { return this.ssid; }

	@SuppressWarnings("deprecation")
	public void addAdhocNetwork(String SSID, String pass) {
		int result;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		if( this.connectNetworkId >= 0 ) {

			if(DebugLog.debugEnabled) DebugLog.logDebug("connectWifiAdhocAccessPoint() mConnectNetworkId=" + this.connectNetworkId + " trough");

		}else {

			WifiConfiguration wifiConfig = new WifiConfiguration();
			// SSID and passphrase are wrapped in quotes. A quoted preSharedKey is taken as an
			// ASCII passphrase rather than a hex key.
			wifiConfig.SSID = "\"" + SSID + "\"";
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.preSharedKey = "\"" + pass + "\"";
			result = wifiManager.addNetwork(wifiConfig);

			wifiManager.saveConfiguration();
			wifiManager.updateNetwork(wifiConfig);

			this.connectNetworkId = result;
			if(DebugLog.debugEnabled) DebugLog.logDebug("connectWifiAdhocAccessPoint() addNetwork() result=" + result);
		}
	}

	protected void forgetCurrentConnectAccessPoint() {
		// Resetting the remembered id first means only the first CURRENT network in the list is
		// remembered.
		this.recentConnectNetworkId = -1;
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if( wifi != null ) {
			List<WifiConfiguration> list = wifi.getConfiguredNetworks();
			if( list != null) {
				for (WifiConfiguration config : list) {
					int status = config.status;
					if( (status ==  WifiConfiguration.Status.CURRENT)) {
						if( this.recentConnectNetworkId == -1) {
							if(DebugLog.debugEnabled) DebugLog.logInfo("forgetCurrentConnectAccessPoint() c0.SSID=" + config.SSID + " id=" + config.networkId + " forget ");
							this.recentConnectNetworkId = config.networkId;
							// Disabling and then re-enabling with disableOthers set to false keeps
							// the network enabled and configured. The disconnect then drops the
							// live connection, and the change is saved.
							wifi.disableNetwork(this.recentConnectNetworkId);
							wifi.enableNetwork(this.recentConnectNetworkId , false);
							wifi.disconnect();
							wifi.saveConfiguration();
						}
					}
				}
			}else {
				if(DebugLog.debugEnabled) DebugLog.logInfo("forgetCurrentConnectAccessPoint() failed list=" + list);
			}
		}else {
			if(DebugLog.debugEnabled) DebugLog.logInfo("forgetCurrentConnectAccessPoint() failed wifiManager=" + wifi);
		}
	}

	/**
	 * Given the network that is currently connected, it disconnects any network that is not the
	 * partner's and re-enables the other configured networks. Finally it enables the partner
	 * network with all others disabled. Example: partner P, connected to Home. Home is remembered
	 * if nothing was yet, then disabled and disconnected. Other networks are enabled, and P is
	 * enabled alone.
	 */
	public void reconnectAdhoc(NetworkInfo networkInfo) {
		boolean targetAvaiable = false;
		int resconnectNetworkId = -1;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		String pairSsid = this.getSsid();
		if(networkInfo == null )return;
		if(DebugLog.debugEnabled) DebugLog.logInfo("reconnectAdhocFromCurrentNetworkInfo() info.getExtraInfo()=" + networkInfo.getExtraInfo() + " mPairSSID=" + pairSsid);

		// Nothing happens without a current SSID or before connectToAdhocAccessPoint has set a
		// partner SSID.
		if( networkInfo.getExtraInfo() == null || pairSsid == null || pairSsid.isEmpty())return;
		String currentconnectedSSID = networkInfo.getExtraInfo().replace("\"", "");

		for( WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
			String configuredSsid = config.SSID.replace("\"", "");
			if(DebugLog.debugEnabled) DebugLog.logInfo("reconnectAdhocFromCurrentNetworkInfo() configuredSSID=" + configuredSsid + " targetssid=" + pairSsid);
			if( currentconnectedSSID.equals(configuredSsid) && !pairSsid.equals(configuredSsid)){
				if(DebugLog.debugEnabled) DebugLog.logInfo("reconnectAdhocFromCurrentNetworkInfo() disconnect currentconnectedSSID=" + currentconnectedSSID + " mRecentConnectNetworkId=" + this.recentConnectNetworkId + " c0.networkId=" + config.networkId);
				if( this.recentConnectNetworkId == -1) {
					if(DebugLog.debugEnabled) DebugLog.logInfo("reconnectAdhocFromCurrentNetworkInfo() recenting c0.networkId=" + config.networkId);
					// An id already remembered, for example by forgetCurrentConnectAccessPoint,
					// is kept.
					this.recentConnectNetworkId = config.networkId;
				}
				wifiManager.disableNetwork(config.networkId);
				wifiManager.disconnect();
			} else {
				// This else is also taken when the current network is the partner's own. It then
				// only marks that network as the target.
				if( pairSsid.equals(configuredSsid) ){
					resconnectNetworkId = config.networkId;
					targetAvaiable = true;
				} else {
					wifiManager.enableNetwork(config.networkId, false);
				}
			}
		}

		if( targetAvaiable ) {
			if(DebugLog.debugEnabled) DebugLog.logInfo("reconnectAdhocFromCurrentNetworkInfo() re-connect targetssid=" + pairSsid);
			// Only reached if the partner network is configured.
			wifiManager.enableNetwork(resconnectNetworkId, true);
		}
	}

	public void setPartnerIpAddress(String ipAddress) {
		DebugLog.logInfo("setPartnerIpAddress() ipaddress=" + ipAddress);
		// Read by connectAdhoc when it creates the client thread. setupConnection resets it to
		// null.
		this.partnerIpAddress = ipAddress;
	}

	/**
	 * Tears down the session, then passes the send items held under status 2 to onPairDeviceNotfound.
	 */
	public void haltWifiForError(String message) {
		DebugLog.logErrorMessage("[Wifi-D] haltWifiForError() error=" + message );
		// The session is torn down before the controller is notified.
		stopWifiConnection();

		ConnectionInfo connectionInfo = connectionRegistry.getSendItemsFromStatus(2);
		getConnectionCallback().onPairDeviceNotfound(message, null, connectionInfo);
	}

	/**
	 * Does not stop connections. If a function is registered under status 2, its thread is run
	 * through cancelConnection; for function 0 nothing happens.
	 */
	public void haltWifiDisconnect(String message) {
		DebugLog.logErrorMessage("[Wifi-D] haltWifiDisconnect() message=" + message);
		int function = connectionRegistry.getFunctionFromStatus(2);
		if (function != 0) {
			AbstractConnectionThread thread = connectionRegistry.getThreadFromFunction(function);
			getConnectionCallback().cancelConnection(thread, function);
		}
	}

	/**
	 * Owners start the server thread once and report a bind failure through haltWifiDisconnect.
	 * Clients start the 30 s timeout here, while owners start it in CreateGroupListener.onSuccess.
	 */
	public void setupConnection(ConnectionInfo connectionInfo){
		this.partnerIpAddress = null;
		this.connectionInfo = connectionInfo;
		// Each call makes a new timer. A task pending on the previous timer is not cancelled here.
		this.connectionTimer = new ConnectionTimer(this);

		if( this.isOwner ){
			// Only one server thread per connector until stopWifiConnection clears it.
			if( this.serverThread == null ){
				try {
					// The constructor binds the server socket right away. If binding fails on all
					// three ports, the thread is not started and the failure message goes to
					// haltWifiDisconnect.
					this.serverThread = new WifiServerThread( this.context, this.macAddress, this.connectionInfo);
					this.serverThread.start();
				} catch (IOException e) {
					e.printStackTrace();
					haltWifiDisconnect(e.getMessage());
				}
			}
		}else {
			this.connectionTimer.startTimer();
		}
	}
}
