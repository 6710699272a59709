/*
 * Base activity for call-related screens. onCreate registers a receiver that finishes the screen
 * on Bluetooth off or on the app's search-end and connect broadcasts, and starts listening to
 * phone call state. onDestroy undoes both and then calls stopAlert() and endSession(). Call-state
 * reports from PhoneCallListener go through stateChanged(), and a change into ringing or off-hook
 * ends the session, as does the user leaving the screen. Subclasses can also play a looping
 * searching sound on the music stream and hold a full wake lock, guarded by its own monitor.
 */
package jp.co.welrirel.android.passnow;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import jp.co.welrirel.android.passnow.resources.Sounds;
import jp.co.welrirel.android.passnow.util.DebugLog;

public class CallBaseActivity extends Activity {

	/**
	 * Non-null only while the searching sound plays; stopSearchingSound stops and releases it,
	 * then sets it back to null.
	 */
	protected MediaPlayer ringPlayer = null;

	/**
	 * -1 means nothing saved; stopSearchingSound restores ringer mode and music volume only when
	 * savedRingerMode is not -1.
	 */
	protected int savedRingerMode = -1;
	protected int savedVolume = -1;

	protected BroadcastReceiver stateReceiver = null;

	PhoneStateListener phoneListener = null;
	// 最初の通知を受けるまでは -1
	int callState = -1;

	PowerManager.WakeLock wakeLock;

	private Object wakeLockMonitor = new Object();


	/**
	 * Called when the alert of the screen ends, and when the screen is destroyed however it was
	 * closed. Subclasses stop their own sound, vibration and wake lock here.
	 */
	protected void stopAlert() {
	}


	/**
	 * Called from onDestroy, onUserLeaveHint and PhoneCallListener, so the search-end request can
	 * be sent more than once per screen.
	 */
	protected void endSession() {
		PassnowServiceController controller;
		controller = new PassnowServiceController(this);
		controller.startSearchEnd();
	}


	/**
	 * The first report after startPhoneListening only stores the state and returns false.
	 * callState keeps that first value, so each later RINGING or OFFHOOK that differs from it
	 * returns true. Example: IDLE first, then RINGING gives true, and a later OFFHOOK also gives
	 * true. IDLE never returns true.
	 */
	boolean stateChanged(int newState) {
		boolean result = false;
		if (callState == -1) {
			callState = newState;
		} else {
			switch (newState) {
			case TelephonyManager.CALL_STATE_RINGING:
				// falls through
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (callState != newState) {
					result = true;
				}
				break;
			}
		}
		return result;
	}


	protected void startSearchingSound() {
		PassnowApplication app = (PassnowApplication) getApplication();
		// No sound is started during an active phone call or while the earpiece is in use, and
		// ringPlayer stays null.
		if (app.isInCall()) {
			if (DebugLog.debugEnabled) {
				DebugLog.logWarning(
						"searchingSoundStart() not ring. now telephon talking...");
			}
		} else if (app.isEarpieceOn()) {
			if (DebugLog.debugEnabled) {
				DebugLog.logWarning(
						"searchingSoundStart() not ring. now earpiece using...");
			}
		} else {
			AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);

			int mode = manager.getRingerMode();
			if (DebugLog.debugEnabled) {
				DebugLog.logDebug("searching: searchingSoundStart -> mode = " + mode);
			}

			// Silent and vibrate are switched to normal ringer mode and fall through, so the sound
			// plays in any of the three modes. Any other mode plays nothing.
			switch (mode) {
			case AudioManager.RINGER_MODE_SILENT:
			case AudioManager.RINGER_MODE_VIBRATE:
				manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				// falls through
			case AudioManager.RINGER_MODE_NORMAL:
				// This saved music volume is what stopSearchingSound restores.
				savedVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
				int ringvolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// With Bluetooth SCO, A2DP or a wired headset, the current volume is kept instead
				// of the maximum. For example, a saved volume of 5 with a maximum of 15 stays 5.
				if (manager.isBluetoothScoOn()
						|| manager.isBluetoothA2dpOn()
						|| manager.isWiredHeadsetOn()) {
					ringvolume = savedVolume;
				}
				DebugLog.logDebug("ring_max=" + ringvolume);
				manager.setStreamVolume(AudioManager.STREAM_MUSIC, ringvolume,
						0);
				ringPlayer = MediaPlayer.create(this, Sounds.searching);
				ringPlayer.setLooping(true);
				ringPlayer.start();
			}
		}
	}


	/**
	 * Can be called repeatedly; the null check skips the player once it has been released.
	 */
	protected void stopSearchingSound() {
		if (ringPlayer != null) {
			ringPlayer.stop();
			ringPlayer.release();
			ringPlayer = null;
		}
		if (savedRingerMode != -1) {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.setRingerMode(savedRingerMode);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					savedVolume, 0);
		}
	}


	/**
	 * Must be paired with unregisterReceivers, which onDestroy calls; stateReceiver is the handle
	 * used to unregister.
	 */
	protected void registerReceivers() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("jp.co.welrirel.android.passnow.ACTION_SEARCH_END");
		filter.addAction("jp.co.welrirel.android.passnow.ACTION_CONNECT_COMPLETE");
		filter.addAction("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR");

		stateReceiver = new CallEventReceiver(this);
		registerReceiver(stateReceiver, filter);
	}


	protected void unregisterReceivers() {
		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
	}


	/**
	 * Resets callState so the first report from the new listener only records the current state.
	 */
	void startPhoneListening() {
		callState = -1;
		phoneListener = new PhoneCallListener(this);
		TelephonyManager teleman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		teleman.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}


	void stopPhoneListening() {
		if (phoneListener != null) {
			TelephonyManager teleman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			teleman.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			phoneListener = null;
		}
	}


	/**
	 * A new lock is created only when none is held, so repeated calls keep one acquisition.
	 * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it
	 * on briefly after release. The monitor is shared with releaseWakeLock.
	 */
	protected void acquireWakeLock() {
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("acquireWakeLock() call.");
		}

		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		synchronized (wakeLockMonitor) {
			if ((wakeLock == null) || (wakeLock.isHeld() == false)) {
				wakeLock = pm.newWakeLock(
						PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE,
						"Passnow");
				wakeLock.acquire();
				if (DebugLog.debugEnabled) {

					DebugLog.logDebug("acquireWakeLock() wakelock acquired.");
				}
			}

			if (DebugLog.debugEnabled) {
				DebugLog.logDebug("acquireWakeLock() wakelock isHeld()="
						+ wakeLock.isHeld());
			}
		}
	}
	/**
	 * Does nothing unless a lock is held. Nulling the field makes the next acquire create a fresh
	 * lock.
	 */
	protected void releaseWakeLock() {
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("releaseWakeLock() call.");
		}

		synchronized (wakeLockMonitor) {
			if ((wakeLock != null) && wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
				if (DebugLog.debugEnabled) {
					DebugLog.logDebug("releaseWakeLock() wakelock released.");
				}
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceivers();
		startPhoneListening();
	}


	/**
	 * stopAlert and endSession run on every destroy, whatever closed the screen.
	 */
	@Override
	protected void onDestroy() {
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("Call: onDestroy");
		}
		super.onDestroy();
		unregisterReceivers();
		stopPhoneListening();
		stopAlert();
		endSession();
	}


	/**
	 * A new intent whose pairconnect_status extra is 1 closes the screen. A missing extra reads as
	 * 0 and is ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getIntExtra("pairconnect_status", 0) == 1) {
			if (DebugLog.debugEnabled) {
				DebugLog.logDebug("Call: onNewIntent finish()");
			}
			finish();
		}
	}


	/**
	 * Leaving by home or a similar action ends the session but does not finish the activity.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		endSession();
	}
}
