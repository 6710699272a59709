/*
 * Turns app requests into intents for the connection service: each start method checks the
 * paired-device state, fills extras such as the partner Bluetooth address and the payload, and
 * calls startService. Many of them first call startConnectService, so a plain connect request
 * (connectAction 1) reaches the service before the function request; startNotification does this
 * only when isServiceRunning finds no running service. Device state comes from the
 * PassnowApplication taken from the context. When that is missing, isNoDevice and isNotConnected
 * report true. The query methods forward to ConnectionFunctionManager.
 */
package jp.co.welrirel.android.passnow;

import java.util.List;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.broadcast.ToastNotifier;
import jp.co.welrirel.android.passnow.notify.NotifyItemData;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.resources.ResourceIds;
import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * Builds explicit intents for PassnowConnectionService in the jp.co.welrirel.android.passnow package.
 * Each start method sets "connectAction", and most also set a matching "execFunction".
 */
public class PassnowServiceController {

	protected Context context = null;
	protected PassnowApplication application = null;
	/**
	 * Obtained once from ConnectionFunctionManager.getInstance(); isAnyFunctionRunning,
	 * hasFunction, isSender and isAnyFunctionConnected only delegate to it.
	 */
	protected ConnectionFunctionManager functionManager = ConnectionFunctionManager
			.getInstance();

	/**
	 * application stays null unless the application context is a PassnowApplication, and every
	 * device check then fails.
	 */
	public PassnowServiceController(Context context) {
		this.context = context;
		Application application = (Application) context
				.getApplicationContext();
		if (null != application && application instanceof PassnowApplication) {
			this.application = (PassnowApplication) application;
		}
	}

	/**
	 * Scans the running services for the connection service by its fully qualified class name;
	 * startNotification is the only caller.
	 */
	private boolean isServiceRunning() {
		boolean found = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Service.ACTIVITY_SERVICE);
		List<RunningServiceInfo> runnings = manager
				.getRunningServices(Integer.MAX_VALUE);
		for (RunningServiceInfo info : runnings) {
			if (info.service.getClassName().equals(
					"jp.co.welrirel.android.passnow.conn.PassnowConnectionService")) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the application's stored pair info, or null when there is no application; callers
	 * treat null the same as an absent device.
	 */
	private DeviceInfo getPairedDevice() {
		DeviceInfo dinfo = null;

		if (this.application != null) {
			dinfo = this.application.getPairInfo();
		}

		return dinfo;
	}

	/**
	 * Sends the base connect request (connectAction 1) with no execFunction and passes fromSetting
	 * through. The other start methods call it with false just before sending their own intent, so
	 * the connect request is issued first.
	 */
	public void startConnectService(boolean fromSetting) {
		// ここでstartServiceをしておく
		Intent intent = new Intent();
		intent.setClassName("jp.co.welrirel.android.passnow",
				"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");
		intent.putExtra("fromSetting", fromSetting);
		intent.putExtra("connectAction", 1);
		context.startService(intent);
	}

	/**
	 * Returns false without sending anything unless Bluetooth is on and pair info exists. On
	 * success two intents go out: the connect request, then connectAction and execFunction 15 with
	 * the partner Bluetooth address.
	 */
	public boolean startDeviceStatus() {
		boolean ret = false;

		if (isNotConnected()) {
			return ret;
		}

		DeviceInfo dinfo = getPairedDevice();
		if (!isNoDevice() && (dinfo != null)) {
			// Bluetooth接続機能のサービスを起動するIntentを作成する
			final Intent deviceStatus_Intent = new Intent();
			deviceStatus_Intent
					.setClassName("jp.co.welrirel.android.passnow",
							"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

			DebugLog.logInfo("startDeviceStatus set intent data");

			deviceStatus_Intent.putExtra("connectAction", 15);
			deviceStatus_Intent.putExtra("fromSetting", false);
			deviceStatus_Intent.putExtra("PartnerMacAddress", dinfo.btMacAddress);
			deviceStatus_Intent.putExtra("execFunction", 15);

			// Bluetooth接続機能のサービスを起動する
			startConnectService(false);
			context.startService(deviceStatus_Intent);
			DebugLog.logInfo("startDeviceStatus startService");
			ret = true;
		} else {
			DebugLog.logErrorMessage("failed. pair device not exists");
		}
		return ret;
	}

	public boolean isAnyFunctionRunning(int function) {

		return this.functionManager.isAnyFunctionRunning(function);
	}

	/**
	 * Checks only isNoDevice. It does not check isNotConnected or paired info, and it does not
	 * call startConnectService first. device goes in "execDevice" and mode in "disconnectMode".
	 */
	public boolean startDisconnect(int device, int mode) {

		boolean ret = false;

		if (isNoDevice()) {
			DebugLog.logErrorMessage("failed. pair device not exists");
			return ret;
		}

		final Intent bluetooth_Intent = new Intent();
		bluetooth_Intent
				.setClassName("jp.co.welrirel.android.passnow",
						"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

		bluetooth_Intent.putExtra("connectAction", 14);
		bluetooth_Intent.putExtra("execFunction", 14);
		bluetooth_Intent.putExtra("execDevice", device);
		bluetooth_Intent.putExtra("disconnectMode", mode);

		context.startService(bluetooth_Intent);
		ret = true;

		return ret;
	}

	/**
	 * Unlike the connected-device requests, it sends no connect request first and no partner
	 * address; command travels as a long in "commandid".
	 */
	public boolean startThumbnailRequest(long command, String hashcode) {
		boolean ret = false;

		DeviceInfo dinfo = getPairedDevice();
		if (isNoDevice() || dinfo == null) {
			DebugLog.logErrorMessage("failed. pair device not exists");
			return ret;
		}

		final Intent bluetooth_Intent = new Intent();
		bluetooth_Intent
				.setClassName("jp.co.welrirel.android.passnow",
						"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

		bluetooth_Intent.putExtra("connectAction", 17);
		bluetooth_Intent.putExtra("execFunction", 17);
		bluetooth_Intent.putExtra("commandid", command);
		bluetooth_Intent.putExtra("hashcode", hashcode);
		context.startService(bluetooth_Intent);

		ret = true;
		return ret;
	}

	/**
	 * Returns false with no intent when Bluetooth is off or no pair info exists. Otherwise it
	 * sends a connect request, then the number in "PhoneNumber" under connectAction and
	 * execFunction 3.
	 */
	public boolean startDial(String number) {
		boolean ret = false;

		if (isNotConnected()) {
			return ret;
		}

		DeviceInfo dinfo = getPairedDevice();
		if (!isNoDevice() && (dinfo != null)) {
			// Bluetooth接続機能のサービスを起動するIntentを作成する
			final Intent dial_Intent = new Intent();
			dial_Intent
					.setClassName("jp.co.welrirel.android.passnow",
							"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

			DebugLog.logInfo("startDial set intent data");

			dial_Intent.putExtra("connectAction", 3);
			dial_Intent.putExtra("fromSetting", false);
			dial_Intent.putExtra("PartnerMacAddress", dinfo.btMacAddress);
			dial_Intent.putExtra("PhoneNumber", number);
			dial_Intent.putExtra("execFunction", 3);

			// Bluetooth接続機能のサービスを起動する
			startConnectService(false);
			context.startService(dial_Intent);
			DebugLog.logInfo("startDial startService");
			ret = true;
		} else {
			DebugLog.logErrorMessage("failed. pair device not exists");
		}
		return ret;
	}

	/**
	 * The only request here that shows a toast on failure, naming smsnumber when it is non-empty;
	 * messageid and message_retrycount both start at 0.
	 */
	public boolean startSms(String smsnumber, String messagebody) {
		boolean ret = false;

		DeviceInfo dinfo = getPairedDevice();
		if (isNoDevice() || dinfo == null) {
			DebugLog.logErrorMessage("failed. pair device not exists");
			showError(smsnumber);
			return ret;
		}

		final Intent bluetooth_Intent = new Intent();
		bluetooth_Intent
				.setClassName("jp.co.welrirel.android.passnow",
						"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

		bluetooth_Intent.putExtra("connectAction", 19);
		bluetooth_Intent.putExtra("execFunction", 19);
		bluetooth_Intent.putExtra("PartnerMacAddress", dinfo.btMacAddress);
		bluetooth_Intent.putExtra("smsnumber", smsnumber);
		bluetooth_Intent.putExtra("messagebody", messagebody);
		bluetooth_Intent.putExtra("messageid", 0);

		bluetooth_Intent.putExtra("message_retrycount", 0);

		// Bluetooth接続機能のサービスを起動する
		startConnectService(false);
		context.startService(bluetooth_Intent);
		ret = true;

		return ret;
	}

	/**
	 * status travels as "passnow_incoming_status", and the retry count starts at 0.
	 */
	public boolean startIncoming(String number, String name, int status) {
		boolean ret = false;

		if (isNotConnected()) {
			return ret;
		}

		DeviceInfo dinfo = getPairedDevice();
		if (!isNoDevice() && (dinfo != null)) {
			// Bluetooth接続機能のサービスを起動するIntentを作成する
			final Intent incoming_Intent = new Intent();
			incoming_Intent
					.setClassName("jp.co.welrirel.android.passnow",
							"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");
			incoming_Intent.putExtra("connectAction", 4);
			incoming_Intent.putExtra("fromSetting", false);
			incoming_Intent.putExtra("PartnerMacAddress", dinfo.btMacAddress);
			incoming_Intent.putExtra("PhoneNumber", number);
			incoming_Intent.putExtra("passnow_incoming_person", name);
			incoming_Intent.putExtra("passnow_incoming_status", status);
			incoming_Intent.putExtra("passnow_incoming_retrycount", 0);
			incoming_Intent.putExtra("execFunction", 4);

			// Bluetooth接続機能のサービスを起動する
			startConnectService(false);
			context.startService(incoming_Intent);
			DebugLog.logInfo("startInComing startService");
			ret = true;
		} else {
			DebugLog.logErrorMessage("failed. pair device not exists");
		}
		return ret;
	}

	/**
	 * Uses the same checks as startDial; item goes in as an intent extra, so NotifyItemData must
	 * be a type that putExtra accepts.
	 */
	public boolean startNotification(NotifyItemData item) {
		boolean ret = false;

		if (isNotConnected()) {
			return ret;
		}

		DeviceInfo dinfo = getPairedDevice();
		if (!isNoDevice() && (dinfo != null)) {
			// Bluetooth接続機能のサービスを起動するIntentを作成する
			final Intent notify_Intent = new Intent();
			notify_Intent
					.setClassName("jp.co.welrirel.android.passnow",
							"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

			notify_Intent.putExtra("connectAction", 5);

			notify_Intent.putExtra("fromSetting", false);
			notify_Intent.putExtra("PartnerMacAddress", dinfo.btMacAddress);

			notify_Intent.putExtra("passnow_notify_itemdata", item);
			notify_Intent.putExtra("execFunction", 5);
			// Bluetooth接続機能のサービスを起動する
			if (!isServiceRunning()) {
				startConnectService(false);
			}
			context.startService(notify_Intent);
			DebugLog.logInfo("startNotification startService");
			ret = true;
		} else {
			DebugLog.logErrorMessage("failed. pair device not exists");
		}
		return ret;
	}

	/**
	 * Sends connectAction and execFunction 10 with no device check and no partner address.
	 */
	public void startPairSync() {
		Intent pairSync_Intent = new Intent();
		pairSync_Intent
				.setClassName("jp.co.welrirel.android.passnow",
						"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

		pairSync_Intent.putExtra("connectAction", 10);
		pairSync_Intent.putExtra("execFunction", 10);
		context.startService(pairSync_Intent);
	}

	/**
	 * A null or empty number gives the generic error toast; otherwise the number is formatted into
	 * the errorWithNumber string, so for "0312" the toast shows that message with 0312 inserted.
	 */
	protected void showError(String number) {
		if (number == null || number.isEmpty()) {
			ToastNotifier t = new ToastNotifier(context);
			t.showShortText(context.getString(ResourceIds.errorGeneric));
			return;
		}

		{
			ToastNotifier t = new ToastNotifier(context);
			t.showShortText(context.getString(ResourceIds.errorWithNumber, number));
		}
	}

	public boolean hasFunction(int function) {

		return this.functionManager.isExistFunction(function);
	}

	/**
	 * Same extras as startThumbnailRequest, with 18 in place of 17.
	 */
	public boolean startContentRequest(long command, String hashcode) {
		boolean ret = false;

		DeviceInfo dinfo = getPairedDevice();
		if (isNoDevice() || dinfo == null) {
			DebugLog.logErrorMessage("failed. pair device not exists");
			return ret;
		}

		final Intent bluetooth_Intent = new Intent();
		bluetooth_Intent
				.setClassName("jp.co.welrirel.android.passnow",
						"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

		bluetooth_Intent.putExtra("connectAction", 18);
		bluetooth_Intent.putExtra("execFunction", 18);
		bluetooth_Intent.putExtra("commandid", command);
		bluetooth_Intent.putExtra("hashcode", hashcode);
		context.startService(bluetooth_Intent);

		ret = true;
		return ret;
	}

	/**
	 * tetherstate travels as "TetherInfo" under connectAction and execFunction 6, after a connect
	 * request; a false return means nothing was sent.
	 */
	public boolean startTethering(boolean tetherstate) {
		boolean ret = false;

		if (isNotConnected()) {
			return ret;
		}

		DeviceInfo dinfo = getPairedDevice();
		if (!isNoDevice() && (dinfo != null)) {
			// Bluetooth接続機能のサービスを起動するIntentを作成する
			final Intent functionNfcTethering_Intent = new Intent();
			functionNfcTethering_Intent
					.setClassName("jp.co.welrirel.android.passnow",
							"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

			functionNfcTethering_Intent.putExtra("connectAction", 6);

			functionNfcTethering_Intent.putExtra("fromSetting", false);
			functionNfcTethering_Intent.putExtra("PartnerMacAddress",
					dinfo.btMacAddress);
			functionNfcTethering_Intent.putExtra("TetherInfo", tetherstate);
			functionNfcTethering_Intent.putExtra("execFunction", 6);

			// Bluetooth接続機能のサービスを起動する
			startConnectService(false);
			context.startService(functionNfcTethering_Intent);
			DebugLog.logInfo("startTetheringChange startService");
			ret = true;
		} else {
			DebugLog.logErrorMessage("failed. pair device not exists");
		}
		return ret;
	}

	/**
	 * Sends connectAction 9 alone, with no execFunction and no device check.
	 */
	public void startCancel() {
		Intent cancel_Intent = new Intent();
		cancel_Intent
				.setClassName("jp.co.welrirel.android.passnow",
						"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

		cancel_Intent.putExtra("connectAction", 9);
		context.startService(cancel_Intent);
	}

	public boolean isSender(int function) {
		return this.functionManager.isSender(function);
	}

	/**
	 * Sends the whole paired-device record (Bluetooth and Wi-Fi MAC addresses, device name, owner
	 * flag) with execFunction 13 but connectAction 1000. It is the only intent here that carries
	 * both extras with different values. It skips the isNotConnected check.
	 */
	public boolean startDeviceInfoSync() {
		boolean ret = false;

		DeviceInfo dinfo = getPairedDevice();
		if (!isNoDevice() && (dinfo != null)) {
			// Bluetooth接続機能のサービスを起動するIntentを作成する
			final Intent syncDeviceInfo_Intent = new Intent();
			syncDeviceInfo_Intent
					.setClassName("jp.co.welrirel.android.passnow",
							"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

			syncDeviceInfo_Intent.putExtra("fromSetting", false);
			syncDeviceInfo_Intent.putExtra("PartnerMacAddress",
					dinfo.btMacAddress);
			syncDeviceInfo_Intent.putExtra("PartnerWifiMacAddress",
					dinfo.wifiMacAddress);
			syncDeviceInfo_Intent.putExtra("PartnerDeviceName",
					dinfo.deviceName);

			syncDeviceInfo_Intent.putExtra("IsOwner", dinfo.isWifiDirectOwner);

			syncDeviceInfo_Intent.putExtra("execFunction", 13);
			syncDeviceInfo_Intent
					.putExtra("connectAction", 1000);

			// Bluetooth接続機能のサービスを起動する
			startConnectService(false);
			context.startService(syncDeviceInfo_Intent);
			ret = true;
		} else {
			DebugLog.logErrorMessage("failed. pair device not exists");
		}
		return ret;
	}

	public boolean isAnyFunctionConnected(int function) {
		return this.functionManager.isAnyFunctionConnected(function);
	}

	/**
	 * Passes 0 as the device to disconnectDevice.
	 */
	public boolean disconnectAll() {
		return disconnectDevice(0);
	}

	/**
	 * device is passed to startDisconnect as its execDevice, with disconnectMode 0. Returns true even
	 * when startDisconnect sends nothing.
	 */
	public boolean disconnectDevice(int device) {
		startDisconnect(device, 0);
		return true;
	}

	/**
	 * Sends connectAction and execFunction 16 without a connect request or partner address.
	 */
	public boolean startCatalogRequest() {
		boolean ret = false;

		DeviceInfo dinfo = getPairedDevice();
		if (isNoDevice() || dinfo == null) {
			DebugLog.logErrorMessage("failed. pair device not exists");
			return ret;
		}

		final Intent catalog_Intent = new Intent();
		catalog_Intent
				.setClassName("jp.co.welrirel.android.passnow",
						"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

		catalog_Intent.putExtra("connectAction", 16);
		catalog_Intent.putExtra("execFunction", 16);

		// Bluetooth接続機能のサービスを起動する
		context.startService(catalog_Intent);
		ret = true;

		return ret;
	}

	/**
	 * Returns true unless airplane mode is on and the radios that kind_num needs are off: 0 and 2
	 * need both Bluetooth and Wi-Fi, while 1 and 3 need Bluetooth only. Only 0 and 1 show a long
	 * toast. For example, with airplane mode on, Bluetooth on and Wi-Fi off, kind_num 1 returns
	 * true and kind_num 2 returns false silently. Unknown kind_num values return true.
	 */
	public boolean checkRadioState(int kind_num) {
		Boolean airplanestate = false;
		int settings;

		/* 機内モードかどうかを判定 */
		try {
			settings = Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON);
			if (settings == 1) {
				airplanestate = true;
			} else {
				airplanestate = false;
			}

		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		/* 機内モードだった場合の処理 */
		if (airplanestate == true) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			switch (kind_num) {

			case 0: 
				/* ALL : 両方のRadioの状態を取得 */
				// ALL-if
				if ((false == mBluetoothAdapter.isEnabled())
						|| (false == wifiManager.isWifiEnabled())) {
					Toast.makeText(context,
							context.getString(ResourceIds.radiosOffInAirplaneMode),
							Toast.LENGTH_LONG).show();
					return false;
				}
				break;

			case 1: 
				/* Bluetooth : Bluetooth の ON/OFF 状態を取得 */
				// BT-if
				if (false == mBluetoothAdapter.isEnabled()) {
					Toast.makeText(context,
							context.getString(ResourceIds.bluetoothOffInAirplaneMode),
							Toast.LENGTH_LONG).show();
					return false;
				}
				break;

			case 2: 
				/* WLAN : Bluetooth と Wifi の ON/OFF 状態を取得 */
				// WLAN-if
				if ((false == mBluetoothAdapter.isEnabled())
						|| (false == wifiManager.isWifiEnabled())) {
					return false;
				}
				break;

			case 3: 
				/* Service : Bluetooth の ON/OFF 状態を取得 */
				// Service-if
				if (false == mBluetoothAdapter.isEnabled()) {
					return false;
				}
				break;

			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Sends connectAction 8, which the service handles by cancelling the functions being executed.
	 * No device check. Any RuntimeException from startService is swallowed, so the cancel request
	 * is silently dropped.
	 */
	public void cancelExecutedFunctions() {
		Intent cancelFunctions_Intent = new Intent();
		cancelFunctions_Intent
				.setClassName("jp.co.welrirel.android.passnow",
						"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");
		cancelFunctions_Intent.putExtra("connectAction", 8);
		try {
			context.startService(cancelFunctions_Intent);

		} catch (RuntimeException e) {
		}
	}

	/**
	 * Skips the isNotConnected check. audioNumber travels as "audio_number".
	 */
	public boolean startSearch(int audioNumber) {
		boolean ret = false;
		DeviceInfo dinfo = getPairedDevice();
		if (!isNoDevice() && (dinfo != null)) {
			// Bluetooth接続機能のサービスを起動するIntentを作成する
			final Intent search_Intent = new Intent();
			search_Intent
					.setClassName("jp.co.welrirel.android.passnow",
							"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");
			search_Intent.putExtra("PartnerMacAddress", dinfo.btMacAddress);
			search_Intent.putExtra("execFunction", 20);
			search_Intent.putExtra("connectAction", 20);
			search_Intent.putExtra("audio_number", audioNumber);
			// Bluetooth接続機能のサービスを起動する
			startConnectService(false);
			context.startService(search_Intent);
			ret = true;
		} else {
			DebugLog.logErrorMessage("failed. pair device not exists");
		}
		return ret;
	}

	/**
	 * Works like startSearch, but sends 1014 as both execFunction and connectAction and no audio
	 * number; it also skips isNotConnected.
	 */
	public boolean startSearchEnd() {
		boolean ret = false;
		DeviceInfo dinfo = getPairedDevice();
		if (!isNoDevice() && (dinfo != null)) {
			// Bluetooth接続機能のサービスを起動するIntentを作成する
			final Intent searchEnd_Intent = new Intent();
			searchEnd_Intent
					.setClassName("jp.co.welrirel.android.passnow",
							"jp.co.welrirel.android.passnow.conn.PassnowConnectionService");
			searchEnd_Intent.putExtra("PartnerMacAddress", dinfo.btMacAddress);
			searchEnd_Intent
					.putExtra("execFunction", 1014);
			searchEnd_Intent.putExtra("connectAction",
					1014);

			// Bluetooth接続機能のサービスを起動する
			startConnectService(false);
			context.startService(searchEnd_Intent);
			ret = true;
		} else {
			DebugLog.logErrorMessage("failed. pair device not exists");
		}
		return ret;
	}

	/**
	 * True when there is no PassnowApplication or its Bluetooth flag is off; callers check the
	 * pair info separately.
	 */
	protected boolean isNoDevice() {
		if (application == null || !application.isBluetoothEnabled()) {
			return true;
		}

		return false;
	}

	/**
	 * Applies the same test as isNoDevice, so methods that call both return false without logging
	 * when Bluetooth is off.
	 */
	protected boolean isNotConnected() {
		if (application == null || !application.isBluetoothEnabled()) {
			return true;
		}

		return false;
	}

}
