/*
 * Shows an incoming-call screen over the lock screen. onCreate reads the caller's number, name,
 * status and optional language from the intent, and a status of 0 finishes at once. Otherwise it
 * shows the caller, starts ringtone, vibration and a full wake lock, watches Bluetooth and phone
 * state, and posts a 30-second timeout. stopIncomingAlerts stops all alerts together and is called
 * on back, on leaving, on screen-off pause, on disconnect intents and in onDestroy. A quick-reply
 * dialog lists four canned messages, loaded in the caller's language when it is installed, and
 * sendQuickReply sends one as SMS through the service controller.
 */
package jp.co.welrirel.android.passnow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import jp.co.welrirel.android.passnow.conn.broadcast.ConnectionFactory;
import jp.co.welrirel.android.passnow.conn.broadcast.VibratorNotifier;
import jp.co.welrirel.android.passnow.util.DebugLog;

public class PassnowIncomingShowActivity extends Activity {
	private KeyguardManager keyguardManager;
	PowerManager.WakeLock wakeLock;

	// 定数値
	private static final int TIMEOUT_TIME = 30000;

	// インテント受け取り
	String phoneNumber;
	/**
	 * Language code from the intent extra, or the device default when the extra is absent;
	 * isDefaultLocale records which case applied.
	 */
	String incomingLocale;
	boolean isDefaultLocale;
	/**
	 * Device language at onCreate, restored in onDestroy because setLocale changes the
	 * process-wide default.
	 */
	String originalLanguage;

	private static final String ACTION_BT_DISCONNECT = "jp.co.welrirel.android.passnow.ACTION_BT_DISCONNECT";

	/**
	 * Created on the activity's construction thread, the main thread, so timeoutTask runs there.
	 */
	final Handler handler = new Handler();

	/**
	 * Posted again each time alerts start; stopIncomingAlerts removes it.
	 */
	final Runnable timeoutTask = new IncomingTimeoutRunnable(this);

	private Object wakeLockMonitor = new Object();

	// class members
	String[] quickReplies;
	PhoneStateListener phoneStateListener = null;
	MediaPlayer ringtonePlayer = null;
	/**
	 * Replaced in onCreate by a VibratorNotifier bound to the base context.
	 */
	VibratorNotifier vibrator = ConnectionFactory.getVibratorNotifier();
	BroadcastReceiver btStateReceiver = null;
	Dialog dialog;
	ResultCallback quickReplyCallback;
	PassnowApplication app;

	/**
	 * The order sets reply indexes: quickReplies[i] is the string for dialogStringIds[i], and
	 * sendQuickReply picks by that index.
	 */
	int[] dialogStringIds = {
			R.string.Passnow_DialogList_CannotReceiveCall,
			R.string.Passnow_DialogList_PleaseMessageByMail,
			R.string.Passnow_DialogList_CallbackSoon,
			R.string.Passnow_DialogList_Redial
		};


	/**
	 * Reloads the reply strings each time it builds, so they follow the incoming language. A fresh
	 * result callback is made, and the dialog is kept in the dialog field so dismissIncomingUi can
	 * close it. Touches outside the dialog do not cancel it.
	 */
	Dialog createQuickReplyDialog(Bundle args) {

		quickReplyCallback = new IncomingResultCallback(this);

		loadQuickReplies();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listdialog_listview, quickReplies);

		ListView listView = new ListView(new ContextThemeWrapper(this, R.style.ListDialogTheme));
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ListDialogTheme));
		alertBuilder.setTitle(R.string.Passnow_DialogTitle_QuickReply);
		alertBuilder.setOnKeyListener(new IncomingBackKeyListener(this));

		listView.setOnItemClickListener(new IncomingItemClickListener(this));
		listView.setAdapter(adapter);

		alertBuilder.setView(listView);
		AlertDialog alert = alertBuilder.create();
		alert.setCanceledOnTouchOutside(false);
		dialog = alert;
		return alert;
	}


	/**
	 * Changes both the JVM default locale and this activity's resource configuration. Callers
	 * restore the earlier language afterwards, as loadQuickReplies and onDestroy do.
	 */
	void setLocale(String lang) {
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getResources().updateConfiguration(config, null);
	}


	/**
	 * Non-null reply text takes priority. Otherwise index selects from quickReplies, which must
	 * already be loaded and contain it. A null reply with index -1 sends nothing.
	 */
	protected void sendQuickReply(String reply, int index) {
		PassnowServiceController controller;

		controller = new PassnowServiceController(getApplicationContext());
		if (reply != null) {
			controller.startSms(phoneNumber, reply);
		} else if (index != -1) {
			controller.startSms(phoneNumber, quickReplies[index]);
		}
	}


	/**
	 * 電話番号の有無
	 */
	protected boolean hasPhoneNumber() {
		return phoneNumber != null && !phoneNumber.isEmpty();
	}


	/**
	 * True only when the target is non-empty, differs from a non-empty default, and some installed
	 * locale has exactly that language code. Example: target "en" with default "ja" gives true if
	 * any available locale reports "en". Target "ja" with default "ja" gives false.
	 */
	boolean isLanguageAvailable(String targetLocale, String defaultLocale) {
		boolean isAvailable = false;
		if (targetLocale != null && !targetLocale.isEmpty()) {
			if (defaultLocale != null && !defaultLocale.isEmpty()) {
				if (!targetLocale.equals(defaultLocale)) {
					Locale[] locales = Locale.getAvailableLocales();
					if (locales != null) {
						for (Locale locale : locales) {
							if (locale.getLanguage().equals(targetLocale)) {
								isAvailable = true;
							}
						}
					}
				}
			}
		}
		return isAvailable;
	}


	/**
	 * Incoming UI を解除する.
	 */
	protected void dismissIncomingUi() {
		quickReplyCallback = null;
		if (dialog != null) {
			dialog.dismiss();
		}
		app.setQuickReplyShown(false);
	}


	/**
	 * 表示領域のテキスト更新を行う。
	 */
	protected void updateDisplayText(String person) {

		TextView text;
		View button;

		text = (TextView) findViewById(R.id.incoming_show_display);
		button = findViewById(R.id.incoming_quick);
		// Display falls back from caller name to phone number to a cannot-display message. In the
		// last case the quick-reply button is greyed and disabled, since sendQuickReply needs
		// phoneNumber; the view must be a Button for the cast.
		if (person == null || person.isEmpty()) {
			if (hasPhoneNumber()) {
				person = phoneNumber;
			} else {
				person = getResources().getString(R.string.Passnow_CallLinkDialogmessage_CannotDisplayPhoneNumber);
				((Button) button).setTextColor(Color.GRAY);
				button.setEnabled(false);
			}
		}
		text.setText(person);
	}


	void loadQuickReplies() {
		String defaultLocale;
		boolean useIncomingLocale;

		// Resources are switched to the incoming language only to read the reply strings, then
		// switched back.
		defaultLocale = Locale.getDefault().getLanguage();

		try {
			useIncomingLocale = isLanguageAvailable(incomingLocale, defaultLocale);
			if (useIncomingLocale) {
				setLocale(incomingLocale);
			}
			Resources resources = getResources();
			quickReplies = new String[dialogStringIds.length];
			for (int i = 0; i < quickReplies.length; i++) {
				quickReplies[i] = resources.getString(dialogStringIds[i]);
			}
			if (useIncomingLocale) {
				setLocale(defaultLocale);
			}

		} catch (Resources.NotFoundException e) {
			// On a missing string the language is reset to the default first, since the exception
			// can leave the incoming language active, and then all strings are read again.
			setLocale(defaultLocale);
			Resources resources = getResources();
			quickReplies = new String[dialogStringIds.length];
			for (int i = 0; i < quickReplies.length; i++) {
				quickReplies[i] = resources.getString(dialogStringIds[i]);
			}
		}
	}


	/**
	 * 着信音を鳴らす.
	 */
	protected void startRingtone() {
		// Ringing is skipped during an active call or while the earpiece is on.
		PassnowApplication app = (PassnowApplication) getApplication();
		if (app.isInCall()) {
			if (DebugLog.debugEnabled) {
				DebugLog.logWarning(
						"incomingSoundStart() not ring. now telephon talking...");
			}
		} else if (app.isEarpieceOn()) {
			if (DebugLog.debugEnabled) {
				DebugLog.logWarning(
						"incomingSoundStart() not ring. now earpiece using...");
			}
		} else {
			AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);

			int mode = manager.getRingerMode();
			if (DebugLog.debugEnabled) {
				DebugLog.logDebug("Incoming: incomingSoundStart -> mode = " + mode);
			}

			// Only normal ringer mode plays the ringtone. Vibrate and silent leave ringtonePlayer
			// null, and vibration is handled separately.
			switch (mode) {
			case AudioManager.RINGER_MODE_NORMAL:
				ringtonePlayer = MediaPlayer.create(this, R.raw.audio003002);
				ringtonePlayer.setLooping(true);
				ringtonePlayer.start();
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
			}
		}
	}

	/**
	 * 着信音を止める.
	 */
	protected void stopRingtone() {
		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
	}

	/**
	 * 振動を開始する.
	 */
	protected void startVibration() {
		AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);

		int mode = manager.getRingerMode();
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("Incoming: incomingVibrateStart -> mode = " + mode);
		}

		// Vibrates in normal and vibrate modes, but not in silent.
		switch (mode) {
		case AudioManager.RINGER_MODE_NORMAL:
		case AudioManager.RINGER_MODE_VIBRATE:
			vibrator.vibrateSlow();
			break;
		case AudioManager.RINGER_MODE_SILENT:
		}
	}

	/**
	 * 振動を停止する.
	 */
	protected void stopVibration() {
		vibrator.reset();
	}


	/**
	 * 着信による各種動作を停止する。
	 */
	protected void stopIncomingAlerts() {
		// The pending timeout is removed first so it cannot fire after the alerts stop. The
		// ringtone and wake lock steps check their state, so repeated calls, such as onPause
		// followed by onDestroy, skip what is already stopped.
		handler.removeCallbacks(timeoutTask);
		stopRingtone();
		stopVibration();
		releaseWakeLock();
	}


	/**
	 * Bluetoothの状況を監視する.
	 */
	protected void registerBluetoothReceiver() {
		IntentFilter filter = null;
		filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// The field keeps the receiver so unregisterBluetoothReceiver, called from onDestroy, can
		// remove it.
		btStateReceiver = new BluetoothStateReceiver(this);
		registerReceiver(btStateReceiver, filter);
	}


	/**
	 * Bluetoothの状況監視を解除する.
	 */
	protected void unregisterBluetoothReceiver() {
		if (btStateReceiver != null) {
			unregisterReceiver(btStateReceiver);
			btStateReceiver = null;
		}
	}


	/**
	 * WakeLockを取得する.
	 */
	void acquireWakeLock() {
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("acquireWakeLock() call.");
		}

		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Only a missing or released lock is replaced, so onCreate followed by onNewIntent still
		// holds a single lock. The monitor is shared with releaseWakeLock.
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
	 * WakeLockを解放する.
	 */
	void releaseWakeLock() {
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("releaseWakeLock() call.");
		}

		synchronized (wakeLockMonitor) {
			if ((wakeLock != null) && wakeLock.isHeld()) {
				wakeLock.release();
				// Nulled after release so the next acquire builds a fresh lock.
				wakeLock = null;
				if (DebugLog.debugEnabled) {
					DebugLog.logDebug("releaseWakeLock() wakelock released.");
				}
			}
		}
	}

	/**
	 * 通話状態をモニターを開始する.
	 */
	protected void registerPhoneStateListener() {
		// The listener receives this activity and is removed in onDestroy through
		// unregisterPhoneStateListener.
		phoneStateListener = new CallStateListener(this);
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// 通話状態の変化をモニターする
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * 通話状態のモニターを停止.
	 */
	protected void unregisterPhoneStateListener() {
		if (phoneStateListener != null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
	}


	@Override
	public void onBackPressed() {
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("Incoming: onUserLeaveHint");
		}
		// Alerts are stopped before the default back handling closes the activity.
		stopIncomingAlerts();
		super.onBackPressed();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("Incoming: onCreate -> S");
		}
		originalLanguage = Locale.getDefault().getLanguage();

		// インテント受取
		Intent intent = getIntent();

		app = (PassnowApplication) getApplication();

		vibrator = new VibratorNotifier(getBaseContext());

		phoneNumber = intent.getStringExtra("PhoneNumber");
		String incomingPerson = intent.getStringExtra("passnow_incoming_person");
		// A missing status reads as 0, which closes the screen below.
		int incomingState = intent.getIntExtra("passnow_incoming_status", 0);
		if (intent.hasExtra("passnow_incoming_locale")) {
			incomingLocale = intent.getStringExtra("passnow_incoming_locale");
			isDefaultLocale = false;
		} else {
			incomingLocale = Locale.getDefault().getLanguage();
			isDefaultLocale = true;
		}
		if (DebugLog.debugEnabled) {

			if (phoneNumber != null && phoneNumber.length() != 0) {
				DebugLog.logDebug("Incoming: phoneNumber exist !");
			}

			if (incomingPerson != null && incomingPerson.length() != 0) {
				DebugLog.logDebug("Incoming: person exist !");
			}
			DebugLog.logDebug("Incoming: incomingState  = "
					+ incomingState);
		}

		if (incomingState == 0) {
			if (DebugLog.debugEnabled) {
				DebugLog.logDebug("Incoming: onCreate -> FINISH");
			}
			stopIncomingAlerts();
			finish();
		} else {
			setContentView(R.layout.activity_incoming);

			updateDisplayText(incomingPerson);
			startRingtone();
			startVibration();
			acquireWakeLock();

			FrameLayout bgFrame = (FrameLayout) findViewById(R.id.incoming_show_bgframe);
			keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			// Opaque black behind the views on a locked screen, half-transparent black (alpha 127)
			// otherwise.
			if (keyguardManager.isKeyguardLocked()) {
				bgFrame.setBackgroundColor(Color.argb(255, 0, 0, 0));
			} else {
				bgFrame.setBackgroundColor(Color.argb(127, 0, 0, 0));
			}

			View closeBt = findViewById(R.id.incoming_show_close);
			View quickBt = findViewById(R.id.incoming_quick);
			closeBt.setOnClickListener(new IncomingRejectListener(this));

			// Without a locale extra the quick-reply button is hidden and the close button gets a
			// different background.
			if (isDefaultLocale) {
				quickBt.setVisibility(View.GONE);
				closeBt.setBackgroundResource(R.drawable.btn_incoming_close_selector);
			} else {
				quickBt.setOnClickListener(new IncomingShowDialogListener(this));
			}

			// BluetoothStateに変化があったら反応
			registerBluetoothReceiver();
			registerPhoneStateListener();

			// タイムアウトを設定する
			handler.postDelayed(timeoutTask, TIMEOUT_TIME);

			if (DebugLog.debugEnabled) {
				DebugLog.logDebug("Incoming: onCreate -> E");
			}
		}
	}

	/**
	 * クイック返信ダイアログを生成する
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id gets the same quick-reply dialog.
		return createQuickReplyDialog(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores the language saved in onCreate, then closes the dialog, stops the listeners,
		// alerts and receiver, and clears the lock-screen flags that onResume adds.
		setLocale(originalLanguage);
		app.setQuickReplyShown(false);
		dismissIncomingUi();
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("Incoming: onDestroy");
		}

		unregisterPhoneStateListener();
		stopIncomingAlerts();
		unregisterBluetoothReceiver();

		// ロック画面上の表示フラグを解除
		Window win = getWindow();
		int mask = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		win.clearFlags(mask);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("Incoming: onNewIntent");
		}
		if (intent != null) {
			String action = intent.getAction();
			// A Bluetooth disconnect intent stops the alerts and closes the screen without reading
			// any caller extras.
			if( action!=null && action.equals(ACTION_BT_DISCONNECT)) {
				if (DebugLog.debugEnabled) {
					DebugLog.logDebug("Incoming: onNewIntent -> ACTION_BT_DISCONNECT");
				}
				stopIncomingAlerts();
				finish();
			} else {
				// インテント受取
				String number = intent.getStringExtra("PhoneNumber");
				String incomingPerson = intent.getStringExtra("passnow_incoming_person");
				int incomingState = intent.getIntExtra("passnow_incoming_status", 0);
				if (DebugLog.debugEnabled) {

					if (number != null && number.length() != 0) {
						DebugLog.logDebug("Incoming: phoneNumber exist !");
					}

					if (incomingPerson != null && incomingPerson.length() != 0) {
						DebugLog.logDebug("Incoming: person exist !");
					}
					DebugLog.logDebug("Incoming: incomingState  = "
							+ incomingState);
				}

				if (incomingState == 0) {
					if (DebugLog.debugEnabled) {
						DebugLog.logDebug("Incoming: onNewIntent -> FINISH");
					}
					stopIncomingAlerts();
					finish();
				} else {
					// The old alerts, timeout and dialog are cleared before restarting for the new
					// caller, so the timeout starts again at 30 seconds.
					stopIncomingAlerts();
					dismissIncomingUi();
					updateDisplayText(incomingPerson);
					startRingtone();
					startVibration();
					acquireWakeLock();

					// タイムアウトを設定する
					handler.postDelayed(timeoutTask, TIMEOUT_TIME);
				}
			}
		} else {
			if (DebugLog.debugEnabled) {
				DebugLog.logDebug("Incoming: onNewIntent -> intent is null!");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PassnowApplication app = (PassnowApplication) getApplication();
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("Incoming: onPause isMyDeviceScreenOn()="
					+ app.isScreenOn());
		}

		// Only a pause with the screen off ends the incoming display; other pauses keep it.
		if (app.isScreenOn() == false) {
			stopIncomingAlerts();
	        finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("Incoming: onResume");
		}

		// ロック画面上に表示する
		int mask = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		// Added on every resume and cleared only in onDestroy.
		getWindow().addFlags(mask);
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();

		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("Incoming: onUserLeaveHint");
		}
		// Leaving by home or a similar action both stops the alerts and finishes the screen.
		stopIncomingAlerts();
		finish();
	}
}
