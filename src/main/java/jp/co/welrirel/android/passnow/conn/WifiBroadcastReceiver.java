/*
 * Turns system broadcasts (Wi-Fi P2P, Wi-Fi state, network, scan results, tethering, Bluetooth
 * bond and pairing, screen) and app-internal actions into calls on the owning
 * AbstractConnectionService. It reads and writes fields the service shares with the rest of the
 * connection code: status, bondInProgress, pairingRequestShown, pendingIntent, wifiConnection,
 * btConnection and enableTimer. Some events fan out to each thread registered in the service's
 * functionManager as cancel, resume, ready or disconnect signals. registerReceiver must run before
 * anything is delivered, and unregisterReceiver drops both of its registrations at once.
 */
package jp.co.welrirel.android.passnow.conn;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;

import java.util.Collection;
import java.util.Iterator;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.util.DebugLog;

class WifiBroadcastReceiver extends BroadcastReceiver {

	final AbstractConnectionService owner;
	/**
	 * Built on the first registerReceiver call and kept, so a second call adds the same actions to
	 * it again.
	 */
	private IntentFilter intentFilter;

	public WifiBroadcastReceiver(final AbstractConnectionService abstractConnectionService, final Context context) {
		super();
		owner = abstractConnectionService;
		DebugLog.logDebug("create()");
		intentFilter = null;
	}

	/**
	 * Does nothing without a Wi-Fi connection, when this side is not the Wi-Fi Direct owner, or
	 * when no thread of type 13 exists.
	 */
	private void onClientsChanged(final Intent intent) {
		if(owner.wifiConnection == null ||
				owner.application.isWifiDirectOwner() == false ||
				(owner.functionManager.getContinuousThreadFromFunction(13) == null)) {
			return;
		}
		// Only the connection-changed path calls this, with the P2P group carried as an extra; a
		// missing group or client list means nothing to do.
		final WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
		if(group == null) {
			return;
		}

		final Collection<WifiP2pDevice> clientList = group. getClientList();
		if(clientList == null) {
			return;
		}

		final int size = clientList.size();
		DebugLog.logDebug("clients size is " + size);

		// Wi-Fi sessions are cancelled only once the group has no clients left; a group with one
		// or more clients changes nothing.
		if(size == 0) {
			cancelWaitingSessions();
		}
	}

	public void registerReceiver() {
		DebugLog.logDebug("registIntentFilter()");
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
		}

		// Bluetooth bond and pairing events feed the retry and resume logic in onReceive.
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

		// Wi-Fi P2P events; peers-changed and this-device-changed are registered but match no
		// branch in onReceive.
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

		// ACTION_CREATE_WIFI_GROUP_SUCCESS is also sent by this receiver when the P2P link comes
		// up, so it loops back here. These app-internal actions have their own filter, which only
		// senders holding the app's signature permission reach.
		final IntentFilter appFilter = new IntentFilter();
		appFilter.addAction("jp.co.welrirel.android.passnow.ACTION_START_WIFI_CONNECTION");
		appFilter.addAction("jp.co.welrirel.android.passnow.SCREENLOCK_UNLOCK");
		appFilter.addAction("jp.co.welrirel.android.passnow.ACTION_CREATE_WIFI_GROUP_SUCCESS");
		// These system actions go into the main filter, not appFilter, even though they follow it.
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction("android.net.conn.TETHER_STATE_CHANGED");
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);

		// Android 13 added the export flag; NOT_EXPORTED keeps other apps from delivering these
		// actions to this receiver. Before it, the permission alone keeps them out of appFilter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			owner.context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			owner.context.registerReceiver(this, appFilter,
					"jp.co.welrirel.android.passnow.permission.INTERNAL_BROADCAST", null, Context.RECEIVER_NOT_EXPORTED);
		} else {
			owner.context.registerReceiver(this, intentFilter);
			owner.context.registerReceiver(this, appFilter,
					"jp.co.welrirel.android.passnow.permission.INTERNAL_BROADCAST", null);
		}
	}

	public void unregisterReceiver() {
		DebugLog.logDebug("unregistIntentFilter()");
		// Android removes every filter registered for a receiver here, so this one call undoes
		// both registrations from registerReceiver.
		owner.context.unregisterReceiver(this);
	}

	/**
	 * Sends disconnect signal 0 only to Wi-Fi threads (transport type 2); every other thread is
	 * left alone.
	 */
	void cancelWaitingSessions() {
		// A null key iterator means no functions, so nothing is sent.
		final Iterator<Integer> functions = owner.functionManager.getFunctionKeys();
		if (functions != null) {
			while (functions.hasNext()) {
				final int function = functions.next();
				final ConnectionThread thread = owner.functionManager.getContinuousThreadFromFunction(function);
				if (thread != null) {
					if(thread.getTransportType() == 2) {
						thread.handleDisconnectSignal(0);
					}
				}
			}
		}
	}

	/**
	 * Walks every registered function; functions with no thread are skipped.
	 */
	void refreshTethering() {
		// Any tethering change sends signalCancel to each thread, whatever its transport.
		final Iterator<Integer> functions = owner.functionManager.getFunctionKeys();
		if (functions != null) {
			while (functions.hasNext()) {
				final int function = functions.next();
				final AbstractConnectionThread thread = owner.functionManager.getThreadFromFunction(function);
				if (thread != null) {
					thread.signalCancel();
				}
			}
		}
	}

	/**
	 * Every Wi-Fi state change sends signalResume to each registered thread, whatever the new
	 * state is; onReceive calls this before it checks whether Wi-Fi is enabled.
	 */
	void refreshWifi() {
		final Iterator<Integer> functions = owner.functionManager.getFunctionKeys();
		if (functions != null) {
			while (functions.hasNext()) {
				final int function = functions.next();
				final AbstractConnectionThread thread = owner.functionManager.getThreadFromFunction(function);
				if (thread != null) {
					thread.signalResume();
				}
			}
		}
	}

	/**
	 * New scan results send signalReady to each registered thread.
	 */
	void refreshScanResults() {
		final Iterator<Integer> functions = owner.functionManager.getFunctionKeys();
		if (functions != null) {
			while (functions.hasNext()) {
				final int function = functions.next();
				final AbstractConnectionThread thread = owner.functionManager.getThreadFromFunction(function);
				if (thread != null) {
					thread.signalReady();
				}
			}
		}
	}

	@Override
	@SuppressLint("Wakelock")
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		final PassnowApplication app = owner.application;

		DebugLog.logDebug("BroadcastReceiver onReceive() action=" + action + " mStatus=" + owner.status);

		if (action.equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {
			// A missing state extra defaults to DISABLED, which takes the halt path below if a
			// Wi-Fi session is active.
			final int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
			if (DebugLog.debugEnabled) {
				DebugLog.logDebug("BroadcastReceiver WIFI_P2P_STATE_CHANGED_ACTION  enabled=" + state);
			}
			if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
				// Only the waiting and Wi-Fi Direct states are affected; Bluetooth states, NONE
				// and STOP are left alone when P2P turns off.
				if (owner.status == ConnectionState.WAIT ||
						owner.status == ConnectionState.WFDI_CONN ||
						owner.status == ConnectionState.WFDI_EXCH ||
						owner.status == ConnectionState.WFDI_SYNC) {
					if (owner.wifiConnection != null) {
						if (DebugLog.debugEnabled) {
							DebugLog.logDebug("Wifi Enable OFF !!! --> Cancel");
						}
						owner.wifiConnection.haltWifiForError("wifi enable off");
					}
				}
			}

		} else if (!action.equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
				&& !action.equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {
			// Disconnection cancels Wi-Fi threads. A connection first checks the client list, then
			// sends the internal group-success action, which is handled further down.
			if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
				final NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				if (DebugLog.debugEnabled) {
					DebugLog.logDebug("mWifiConnection=" + owner.wifiConnection);
					DebugLog.logDebug("networkInfo=" + networkInfo);
					DebugLog.logDebug("networkInfo.isConnected()=" + networkInfo.isConnected());
				}
				if (!networkInfo.isConnected()) {
					cancelWaitingSessions();
				} else {
					onClientsChanged(intent);
					owner.context.sendBroadcast(new Intent("jp.co.welrirel.android.passnow.ACTION_CREATE_WIFI_GROUP_SUCCESS"),
							"jp.co.welrirel.android.passnow.permission.INTERNAL_BROADCAST");
				}
			} else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				final BluetoothDevice remote = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A missing state extra defaults to ERROR, which matches none of the BOND_NONE,
				// BOND_BONDING or BOND_BONDED branches.
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				if (remote != null) {
					if (DebugLog.debugEnabled) {
						DebugLog.logDebug("device address = " + remote.getAddress());
						DebugLog.logDebug("bond state     = " + DebugLog.describeBondState(state));
					}
					if (state == BluetoothDevice.BOND_NONE) {
						if (owner.btConnection != null) {
							// A bond failure is handled only while a Bluetooth connection exists
							// and either a bond was in progress or a pairing dialog was seen.
							if (owner.isBonding() || owner.pairingRequestShown) {
								if (owner.isOwner) {
									if (DebugLog.debugEnabled) {
										DebugLog.logDebug("BOND_NONE owner >>>>>");
										DebugLog.logDebug("BOND_NONE mIsBonding=" + owner.bondInProgress + " mIsShowPairingRequest=" + owner.pairingRequestShown);
									}
									// The owner side acts only if a BONDING broadcast set the flag
									// first; otherwise it just clears the pairing flag.
									if (owner.bondInProgress) {
										owner.bondInProgress = false;

										// リトライ待ちの場合はキャンセルを通知しない
										if (owner.functionManager.getFunctionMapSize() != 0 || owner.pairingRequestShown) {
											// At least one function is registered or a pairing
											// dialog was shown, so the cancel is reported.
											// Otherwise the else branch treats the failure as a
											// wait for retry and returns.
											owner.btConnection.notifyError("Cancel Pairing Request", null);
											if (owner.pendingIntent != null) {
												final Bundle data = owner.pendingIntent.getExtras();
												if (data != null) {
													final int function = data.getInt("execFunction");
													// Function 10 also clears the session state; the
													// client branch below does the same for it.
													if (function == 10) {
														owner.clearSessionState(-1);
													}
												}
											}
										} else {
											DebugLog.logDebug("BOND_NONE waiting for retry");
											owner.pairingRequestShown = false;
											return;
										}
									}
									owner.pairingRequestShown = false;
								} else {
									DebugLog.logDebug("BOND_NONE client >>>>>");
									owner.bondInProgress = false;

									boolean clearSession = false;
									if (owner.pendingIntent != null) {
										final Bundle data = owner.pendingIntent.getExtras();
										if (data != null) {
											final int function = data.getInt("execFunction");
											final String addr = data.getString("PartnerMacAddress");
											final int connectStatus = owner.functionManager.getConnectStatus(function);

											// Worked example: an intent without the extra starts
											// at 3 and becomes 4, so it never retries. One
											// carrying 0 retries at 1, 2 and 3, and the fourth
											// failure reaches the error path.
											int retryCount = data.getInt("passnow_pairing_retryCount", 3);
											++retryCount;

											if (DebugLog.debugEnabled) {
												DebugLog.logDebug("BOND_NONE intent info: function=" + DebugLog.describeMessageType(function) + " macAddress=" + addr +
														" retryCount=" + retryCount);
												DebugLog.logDebug("BOND_NONE function status=" + connectStatus +
														" mIsShowPairingRequest=" + owner.pairingRequestShown);
											}

											if (function == 10) {
												clearSession = true;
											}
											// Retries only for function 2 whose connect status is
											// 0 or 1, and only when no pairing dialog was seen.
											if (retryCount <= 3 &&
													(function == 2) &&
													(connectStatus == 0 || connectStatus == 1) &&
													!owner.pairingRequestShown) {
												if (DebugLog.debugEnabled) {
													DebugLog.logDebug("BOND_NONE pairing retry " + retryCount + " times");
												}
												// The new count is stored back in the pending intent
												// so the next BOND_NONE continues from it; the
												// return skips the error report.
												owner.pendingIntent.putExtra("passnow_pairing_retryCount", retryCount);
												owner.doPairing(owner.pendingIntent, addr);
												owner.pairingRequestShown = false;
												return;
											}
										}
									}
									// Any case not retried, including a missing pending intent or
									// missing extras, reports createBond Error.
									DebugLog.logErrorMessage("BOND_NONE error");
									owner.btConnection.notifyError("createBond Error", null);
									owner.pairingRequestShown = false;
									if (clearSession) {
										owner.clearSessionState(-1);
									}
								}
							}
						}
					} else if (state == BluetoothDevice.BOND_BONDING) {
						// Marks the bond as in progress, which the owner-side BOND_NONE branch
						// requires, and holds a temporary wake lock.
						owner.bondInProgress = true;
						owner.acquireTemporaryWakeLock();
					} else if (state == BluetoothDevice.BOND_BONDED) {
						owner.bondInProgress = false;
						// Resumes only a pairing that showed a dialog and left a pending intent.
						// pendingIntent is cleared first, so a later BONDED broadcast cannot start
						// it again.
						if (owner.btConnection != null && owner.pairingRequestShown && owner.pendingIntent != null) {
							final Bundle extras = owner.pendingIntent.getExtras();
							owner.pendingIntent = null;

							if (extras == null) {
								DebugLog.logErrorMessage("extras is null.");
							} else {
								final int serviceaction = extras.getInt("connectAction");
								final int execFunction = extras.getInt("execFunction");
								if (DebugLog.debugEnabled) {
									DebugLog.logDebug("BOND_BONDED serviceaction=" + DebugLog.describeMessageType(serviceaction));
								}

								// connectAction values in the list start a connection with
								// themselves as the function, 1000 starts one with execFunction
								// instead, and any other value does nothing.
								switch (serviceaction) {
									case 2:
									case 3:
									case 4:
									case 5:
									case 6:
									case 7:
									case 10:
									case 15:
									case 19:
									case 20:
									case 21:
										owner.startConnection(extras, serviceaction);
										break;
									case 1000:
										owner.startConnection(extras, execFunction);
										break;
								}
							}
						}
					}
				}
			} else if (!action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
				// ACL disconnect requests skip this whole chain and are ignored.
				if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
					// Read later by the BOND_NONE and BOND_BONDED branches.
					owner.pairingRequestShown = true;
				} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
					// A dropped ACL link is only logged.
					if (DebugLog.debugEnabled) {
						DebugLog.logDebug("state mBtConnection=" + owner.btConnection);
						DebugLog.logDebug("state mIsShowPairingRequest=" + owner.pairingRequestShown);
						DebugLog.logDebug("state mIsOwner=" + owner.isOwner);
					}
				} else if (action.equals("jp.co.welrirel.android.passnow.ACTION_START_WIFI_CONNECTION")) {
					// Defaults to function 2 when the extra is missing; waiters are notified after
					// the P2P connection is started.
					final int execFunction = intent.getIntExtra("execFunction", 2);
					owner.startWifiP2pConnection(execFunction);
					owner.notifyWaiters();
				} else if (action.equals("jp.co.welrirel.android.passnow.SCREENLOCK_UNLOCK")) {
					owner.acquireTemporaryWakeLock();
				} else if (action.equals("jp.co.welrirel.android.passnow.ACTION_CREATE_WIFI_GROUP_SUCCESS")) {
					// Group info arrives in GroupInfoCallback; without a P2P channel the request
					// is skipped.
					final WifiP2pManager manager = (WifiP2pManager) owner.context.getSystemService(Context.WIFI_P2P_SERVICE);
					final WifiP2pManager.Channel channel = app.getWifiP2pChannel();
					if (channel != null) {
						manager.requestGroupInfo(channel, new GroupInfoCallback(this));
					}

				} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					if (app.isActivityClassMissing()) {
						return;
					}
					// 今回接続しているSSIDが、このアプリのP2P接続によるものかを確認
					final Bundle extras = intent.getExtras();
					// Without extras or network info, nothing below runs.
					final NetworkInfo info = extras != null ? (NetworkInfo) extras.getParcelable(WifiManager.EXTRA_NETWORK_INFO): null;

					if (info != null) {
						if (DebugLog.debugEnabled) {
							DebugLog.logInfo("info=" + info +
									" info.isConnected()=" +
									(info != null ? info.isConnected() : "false"));
						}

						// The current network counts as this session's only when wifiConnection
						// exists and its quoted SSID equals the network's extra info.
						if (owner.wifiConnection != null) {
							// PairSsidがnullの場合に備えてnullチェックを入れる
							if (owner.wifiConnection.getSsid() != null &&
									(owner.wifiConnection.getQuotedSsid()).equals(info.getExtraInfo())) {
								if (info.isConnected()) {
									if (DebugLog.debugEnabled) {
										DebugLog.logDebug("pairSSID =" + owner.wifiConnection.getSsid() +
												":info.getExtraInfo() =" + info.getExtraInfo() + " call connectadhoc");
									}
									// WFDI_EXCH状態では接続処理をスキップする
									if (owner.status != ConnectionState.WFDI_EXCH) {
										owner.wifiConnection.connectAdhoc();
									}
								}
							} else if (owner.functionManager.getContinuousThreadFromFunction(13) == null) // WI-FI Direct Thread中は何もしない
							{
								// 上記の条件とペアSSIDが違った場合 or owner.wifiConnection.getSsid()がnullの場合
								// WiFiの再接続を行う
								// 複数回動作しないように CONNECTINGの時とCONNECTEDの時だけ動作させる
								if ((info.getState() == NetworkInfo.State.CONNECTING) || (info.getState() == NetworkInfo.State.CONNECTED)) {
									if (DebugLog.debugEnabled) {
										DebugLog.logDebug("pairSSID =" + owner.wifiConnection.getSsid() +
												":info.getExtraInfo() =" + info.getExtraInfo() + " call reconnect");
									}
									owner.wifiConnection.reconnectAdhoc(info);
								}
							}
						}
					}
				} else if (action.equals("android.net.conn.TETHER_STATE_CHANGED")) {
					refreshTethering();
				} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
					if (DebugLog.debugEnabled) {
						DebugLog.logDebug("wifistate=" + DebugLog.describeWifiState(state));
					}
					refreshWifi();

					// WIFI が ENABLED になったタイミングでON待ちのタイマーOFFする
					if (app.isWifiEnabled()) {
						if (owner.enableTimer != null) {
							owner.enableTimer.stop();
						}
					}

				} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					refreshScanResults();
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					// On screen off, if a Wi-Fi lock is held, both locks are released and
					// reacquired with the false argument. Nothing changes if no lock is held or
					// the activity class is missing.
					if (!app.isActivityClassMissing() && owner.isWifiLockHeld()) {
						owner.releaseWakeLock();
						owner.releaseWifiLock();
						owner.acquireWakeLock(false);
						owner.acquireWifiLock(false);
					}
				} else if (!action.equals(Intent.ACTION_SCREEN_ON)) {
					// Screen-on lands here and does nothing; any other action is only logged.
					DebugLog.logDebug("onReceive else");
				}
			}
		}

	}
}
