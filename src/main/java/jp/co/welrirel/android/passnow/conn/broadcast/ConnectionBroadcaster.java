/*
 * Converts session, transfer, thumbnail, Wi-Fi group and pairing events into Android broadcasts
 * that receivers match by action string. Most senders attach caller-given result codes and ids as
 * extras keyed by the action name plus a suffix. sendUiAction is the routing point: it maps a
 * final connection status onto one of the other senders. Pair info and screen unlock require the
 * internal broadcast permission, and the Wi-Fi group senders address this app's own package. No
 * state is kept between calls apart from the inherited context and function manager.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Environment;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.ContentInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ThumbResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.WifiInfoRequest;
import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * Turns connection and transfer events into broadcast intents, using the context and function manager from
 * BaseTask. Each send method builds a new Intent, so extras never carry over from one broadcast to
 * the next.
 */
public class ConnectionBroadcaster extends BaseTask {

	public ConnectionBroadcaster(Context context) {
		super(context);
	}

	/**
	 * Sends the cancel-resolved action with no extras and no receiver permission.
	 */
	public void sendCancelResolved() {
		Intent intent = new Intent();
		intent.setAction("jp.co.welrirel.android.passnow.ACTION_CANCEL_RESOLVED");
		context.sendBroadcast(intent);
	}

	/**
	 * Looks up the partner's connection details for the given function and sends them, together
	 * with the function code, only to receivers holding the internal broadcast permission. If the
	 * function manager returns null, all four partner extras are sent as null.
	 */
	public void sendPairInfoIntent(final int execFunction) {
		if (DebugLog.verboseEnabled) {
			DebugLog.logInfo("sendPairInfoIntent() in    function      =" + DebugLog.describeMessageType(execFunction));
		}

		final ConnectionInfo connectionInfo = functionManager.getSendItemsFromFunction(execFunction);
		String btMacAddress = null;
		String deviceName = null;
		String wifiMacAddress = null;
		String hasTelephony = null;
		if (connectionInfo != null) {
			btMacAddress = connectionInfo.getPartnerMac();
			deviceName = connectionInfo.getPartnerDeviceName();
			wifiMacAddress = connectionInfo.getPartnerWifiMac();
			hasTelephony = connectionInfo.getHasTelephony();
		}

		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("sendPairInfoIntent() btMacAddress  =" + btMacAddress);
			DebugLog.logDebug("sendPairInfoIntent() deviceName    =" + deviceName);
			DebugLog.logDebug("sendPairInfoIntent() wifiMacAddress=" + wifiMacAddress);
			DebugLog.logDebug("sendPairInfoIntent() hasTelephony  =" + hasTelephony);
		}

		Intent intent = new Intent();
		intent.setAction("jp.co.welrirel.android.passnow.ACTION_START_WIFI_CONNECTION");

		intent.putExtra("execFunction", execFunction);
		intent.putExtra("PartnerMacAddress", btMacAddress);
		intent.putExtra("PartnerDeviceName", deviceName);
		intent.putExtra("PartnerWifiMacAddress", wifiMacAddress);
		intent.putExtra("HasTelephony", hasTelephony);
		context.sendBroadcast(intent, "jp.co.welrirel.android.passnow.permission.INTERNAL_BROADCAST");
	}

	/**
	 * sendUiAction calls this with device 1 for function 12, and with device 2 for function 13 and
	 * for status 3, using results -1, -2 or -4.
	 */
	public void sendCreateSession(final int device, final int result) {
		Intent intent = new Intent();

		intent.setAction("jp.co.welrirel.android.passnow.ACTION_CREATE_SESSION");
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_CREATE_SESSION.result", result);
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_CREATE_SESSION.device", device);
		context.sendBroadcast(intent);
	}

	/**
	 * Sends both the total size and the amount transferred so far, so any percentage is left to
	 * the receiver. sendTransferFileError reuses this action and these keys but leaves out the
	 * size extras.
	 */
	public void sendTransferProgress(final int transferfunction,
			final int result, final long fileSize, final long transferredSize) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.passnow.transfer.file");
		intent.putExtra("android.intent.action.passnow.transfer.file.ACTION_PROGRESS_FUNCTION", transferfunction);
		intent.putExtra("android.intent.action.passnow.transfer.file.ACTION_PROGRESS_RESULT", result);
		intent.putExtra("BUNDLE_KEY_SELECT_FILE_SIZE", fileSize);
		intent.putExtra("BUNDLE_KEY_SELECT_GET_FILE_SIZE", transferredSize);
		context.sendBroadcast(intent);
		return;
	}

	/**
	 * Status 0 and any unlisted value send CONNECT_COMPLETE, and status 3 sends CREATE_SESSION for
	 * device 2 with -4. Statuses 1 and 2 become result -1 and -2 and take the error paths below.
	 */
	public void sendUiAction(final int finalStatus, final int execFunction,
			final boolean isFromSetting) {
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("sendUiAction() finalStatus=" + DebugLog.describeResultCode(finalStatus)
					+ " execfunction=" + DebugLog.describeMessageType(execFunction)
					+ " isFromSetting=" + isFromSetting);
		}

		Intent intent = new Intent();
		switch(finalStatus) {
		case 0:
			intent.setAction("jp.co.welrirel.android.passnow.ACTION_CONNECT_COMPLETE");
			context.sendBroadcast(intent);
			break;
		case 1:
		case 2:
			int result = -1;
			if (finalStatus == 2) { 
				result = -2;
			}

			// Attempts started from settings always report a plain CONNECT_ERROR, whatever the
			// function; otherwise the function picks the report. For example, status 2 with
			// function 13 sends CREATE_SESSION with device 2 and result -2.
			if (isFromSetting) {
				intent.setAction("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR");
				context.sendBroadcast(intent);
			} else {
				switch(execFunction) {
				case 12:
					// Failed
					sendCreateSession(1, result);
					break;
				case 13:
					// Failed
					sendCreateSession(2, result);
					break;
				case 15:
					sendDeviceInfo(result);
					break;
				case 18:
					// Only status 1 (result -1) reports a failed content fetch, with id 0, an
					// empty hashcode and the fixed dummy path; status 2 sends nothing for this
					// function.
					if (result == -1) {
						sendContent(-1, 0, "", Environment.getExternalStorageDirectory() + "/Pictures/passnow/DCIM/dummy.jpg");
					}
					break;
				case 20:
					intent.setAction("jp.co.welrirel.android.passnow.ACTION_SEARCH_END");
					context.sendBroadcast(intent);
					break;
				default:
					intent.setAction("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR");
					context.sendBroadcast(intent);
					break;
				}
			}
			break;
		case 3:
			sendCreateSession(2, -4);
			break;
		default:
			intent.setAction("jp.co.welrirel.android.passnow.ACTION_CONNECT_COMPLETE");
			context.sendBroadcast(intent);
			break;
		}
	}

	/**
	 * Reports a thumbnail outcome keyed by the command id and the stored image id, passing the
	 * hashcode through unchanged.
	 */
	public void sendThumbnail(final int result, final long commandId,
			final String hashcode, final long id) {

		DebugLog.logDebug("sendThumbnail result=" + DebugLog.describeTransferResult(result) + 
				" command_id=" + commandId +  " thumbnail_id=" + id);

		Intent intent = new Intent();
		intent.setAction("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL");
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL.result", result);

		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL.command_id", commandId);
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL.thumbnail_id", id);
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL.hashcode", hashcode);

		context.sendBroadcast(intent);
		return;
	}

	/**
	 * The CONTENT action is also sent by sendContentEntry and by the function 18 failure path in
	 * sendUiAction; command_id carries the id argument.
	 */
	public void sendContent(final int result, final long id,
			final String hashcode, final String outputpath) {

		DebugLog.logDebug("sendContent result=" + result + " id=" + id + " result=" + result + " outputpath=" + outputpath);

		Intent intent = new Intent();
		intent.setAction("jp.co.welrirel.android.passnow.ACTION_CONTENT");
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_CONTENT.result", result);
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_CONTENT.command_id", id);
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_CONTENT.hashcode", hashcode);
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_CONTENT.outputpath", outputpath);
		context.sendBroadcast(intent);
		return;
	}

	/**
	 * Always reports the same dummy path under external storage, and takes the command id and
	 * hashcode from the info's target id and target item.
	 */
	public void sendContentEntry(final int result, final ContentInfo info) {
		String outputPath = Environment.getExternalStorageDirectory() + "/Pictures/passnow/DCIM/dummy.jpg";
		sendContent(result, info.getTargetId(), info.getTargetItem(), outputPath);
	}

	/**
	 * Only command 3 produces a broadcast, STATE_CONNECTED with no extras; every other command id
	 * sends nothing.
	 */
	public void sendStateConnected(final int commandId, final boolean isSender) {
		boolean requestBroadcastIntent = false;
		Intent intentBluetoothData = new Intent();
		switch(commandId) {
		case 3: 
			requestBroadcastIntent = true;
			intentBluetoothData.setAction("jp.co.welrirel.android.passnow.ACTION_STATE_CONNECTED");
			break;
		default:
			// nothing to do.
			break;
		}

		if (requestBroadcastIntent) {
			context.sendBroadcast(intentBluetoothData);
		}
	}

	/**
	 * Publishes the group's network name and passphrase; setPackage limits delivery to receivers
	 * in this app's own package.
	 */
	public void sendWifiGroup(WifiP2pGroup wifiGroup) {
		Intent intent = new Intent();
		intent.setAction("jp.co.welrirel.android.passnow.ACTION_CREATE_WIFI_GROUP");
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_CREATE_WIFI_GROUP_SSID", wifiGroup.getNetworkName());
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_CREATE_WIFI_GROUP_PASS", wifiGroup.getPassphrase());
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * Sends whatever action the caller gives, with no extras and no receiver permission.
	 */
	public void sendAction(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		context.sendBroadcast(intent);
	}

	/**
	 * Only THUMB_RES messages are handled. For them the task must be an ImageSaveTask and the
	 * message a ThumbResEntry, or the casts throw. The result is the entry's own result when the
	 * task has finished and -1 otherwise, so an unfinished task reports -1 whatever the entry
	 * holds.
	 */
	public void sendThumbnailResponse(BaseTask task, TransferMessage transferMessage) {
		if (transferMessage.getMESSAGE_TYPE() == MessageType.THUMB_RES) {
			ImageSaveTask thumbTask = (ImageSaveTask)task;
			ThumbResEntry thumbResEntry = (ThumbResEntry)transferMessage;
			int _result = (task.isFinished()) ?
					thumbResEntry.result : -1;
			sendThumbnail(_result, thumbResEntry.getTargetId(), thumbResEntry.getTargetItem(), thumbTask.getImageId());
		}
	}

	/**
	 * Messages that report data-transferred support are cast to ContentInfo and reported as a
	 * thumbnail event with result -2; all other messages send nothing.
	 */
	public void sendDataTransferred(TransferMessage transferMessage, long imageId) {
		if (transferMessage.isDataTransferdSupported()) {
			ContentInfo info = (ContentInfo)transferMessage;
			sendThumbnail(-2, info.getTargetId(), info.getTargetItem(), imageId);
		}
	}

	/**
	 * Uses the same action, extras and package restriction as sendWifiGroup, so receivers see no
	 * difference between the two sources.
	 */
	public void sendWifiGroupEntry(final WifiInfoRequest entry) {
		Intent intent = new Intent();
		intent.setAction("jp.co.welrirel.android.passnow.ACTION_CREATE_WIFI_GROUP");
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_CREATE_WIFI_GROUP_SSID", entry.networkName);
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_CREATE_WIFI_GROUP_PASS", entry.passphrase);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	public void sendInvalidVersion() {
		Intent intent = new Intent();
		intent.setAction("jp.co.welrirel.android.passnow.ACTION_INVALID_VERSION");
		context.sendBroadcast(intent);
	}

	/**
	 * Only functions 3, 4, 7 and 21 send SCREENLOCK_UNLOCK, with the keyguard flag set to true and
	 * delivery limited to holders of the internal permission. Other functions send nothing, though
	 * the log line is written on every call.
	 */
	public void sendWakeLockUnlock(final int function) {
		DebugLog.logDebug("sendWakeLockIntent");

		Intent intent = new Intent();
		switch(function) {
		case 3:
		case 4:
		case 7:
		case 21:
			// send WakeLock intent.
			intent.setAction("jp.co.welrirel.android.passnow.SCREENLOCK_UNLOCK");
			intent.putExtra("passnow_keyguard_enable", true);
			context.sendBroadcast(intent, "jp.co.welrirel.android.passnow.permission.INTERNAL_BROADCAST");
			break;
		default:
			// nothing to do.
			break;
		}
	}

	public void sendSearchStart(int result, boolean isSender) {
		Intent intent = new Intent();
		intent.setAction("jp.co.welrirel.android.passnow.ACTION_SEARCH_START");
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_SEARCH_START.result", result);
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_SEARCH_START.issender", isSender);
		context.sendBroadcast(intent);
	}

	public void sendCatalog(final int result) {
		Intent intent = new Intent();
		intent.setAction("jp.co.welrirel.android.passnow.ACTION_CATALOG");
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_CATALOG.result", result);
		context.sendBroadcast(intent);
	}

	/**
	 * The result extra is always 0; only the device varies.
	 */
	public void sendDisconnectSession(final int device) {
		Intent intent = new Intent();

		intent.setAction("jp.co.welrirel.android.passnow.ACTION_DISCONNECT_SESSION");
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_DISCONNECT_SESSION.result", 0);
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_DISCONNECT_SESSION.device", device);
		context.sendBroadcast(intent);
	}

	/**
	 * sendUiAction also reaches this for function 15, with result -1 or -2.
	 */
	public void sendDeviceInfo(final int result) {
		Intent intent = new Intent();
		intent.setAction("jp.co.welrirel.android.passnow.ACTION_DEVICE_INFO");
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_DEVICE_INFO.result", result);
		context.sendBroadcast(intent);
	}

	/**
	 * Only function 7 sends anything: the transfer-file action with result -2 and function 7.
	 */
	public void sendTransferFileError(int execFunction) { 

		boolean needSendIntent = false;
		Intent intentBluetoothData = new Intent();  

		switch (execFunction) {
		case 7:

			needSendIntent = true;
			intentBluetoothData.setAction("android.intent.action.passnow.transfer.file");	
			intentBluetoothData.putExtra("android.intent.action.passnow.transfer.file.ACTION_PROGRESS_RESULT",
					-2);
			intentBluetoothData.putExtra("android.intent.action.passnow.transfer.file.ACTION_PROGRESS_FUNCTION",
					7);
			break;

		default:
			// none
			break;
		}

		if (needSendIntent) {
			context.sendBroadcast(intentBluetoothData);
		}
	}

	public void sendRemovePairSetting(int result) {
		Intent intent = new Intent();
		intent.setAction("jp.co.welrirel.android.passnow.ACTION_REMOVE_PAIR_SETTING");
		intent.putExtra("jp.co.welrirel.android.passnow.ACTION_REMOVE_PAIR_SETTING.result", result);
		context.sendBroadcast(intent);
	}

}
