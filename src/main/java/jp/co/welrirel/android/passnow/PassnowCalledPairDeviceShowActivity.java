/*
 * Shows a full-screen alert while a pair device is being searched for. The alert plays the
 * searching sound, vibrates and holds a wake lock. The extended ringer mode is saved before the
 * alert starts and restored when stopAlert ends it. The window is made to show over the lock
 * screen and turn the screen on in onResume; those flags are cleared in onDestroy. Being paused
 * while the screen is off stops the alert and closes the activity.
 */
package jp.co.welrirel.android.passnow;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import jp.co.welrirel.android.media.AudioManagerEx;
import jp.co.welrirel.android.passnow.conn.broadcast.ConnectionFactory;
import jp.co.welrirel.android.passnow.conn.broadcast.VibratorNotifier;
import jp.co.welrirel.android.passnow.util.DebugLog;

public class PassnowCalledPairDeviceShowActivity extends CallBaseActivity {

    /**
     * The factory notifier is replaced in onCreate by a new VibratorNotifier on the base context.
     * That new instance is the one startVibration and stopVibration use.
     */
    VibratorNotifier vibrator = ConnectionFactory.getNotifier();
    private KeyguardManager keyguardManager;
    /**
     * The value -1 means no extended ringer mode was saved, and restoreRingerMode then leaves the
     * mode unchanged.
     */
    private int savedRingerModeEx = -1;

    @Override
    protected void stopAlert() {
        super.stopAlert();

        /* Stop the searching sound */
        stopSearchingSound();
        stopVibration();
        releaseWakeLock();

        restoreRingerMode();
    }

    protected void startVibration() {
        vibrator.vibratePulses();
    }

    protected void stopVibration() {
        vibrator.reset();
    }

    /**
     * Stores the ringer mode and ring volume in the inherited fields. The extended mode is read
     * only when the AudioManagerEx class can be loaded; if it cannot, both errors are swallowed
     * and savedRingerModeEx stays -1.
     */
    protected void saveRingerMode() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        savedRingerMode = audioManager.getRingerMode();
    	savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        try {
            Class<?> target = Class.forName("jp.co.welrirel.android.media.AudioManagerEx");
            System.out.println(target.getName());
            savedRingerModeEx = new AudioManagerEx(this).getRingerModeEx();
        } catch (ClassNotFoundException e) {
        } catch(NoClassDefFoundError n){
        }
    }

    /**
     * Restores only the extended ringer mode, and does nothing when it was never saved or the
     * class cannot be loaded.
     */
    protected void restoreRingerMode() {
        try {
            Class<?> target = Class.forName("jp.co.welrirel.android.media.AudioManagerEx");
            System.out.println(target.getName());
            if (savedRingerModeEx != -1) {
                new AudioManagerEx(this).setRingerModeEx(savedRingerModeEx);
            }
        } catch (ClassNotFoundException e) {
        } catch(NoClassDefFoundError n){
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A status of 1 closes the activity before any layout, sound or vibration. A missing extra
        // reads as 0, so the alert proceeds.
        int status = getIntent().getIntExtra("pairconnect_status", 0);
        if (status == 1) {
            finish();
            return;
        }
        setContentView(R.layout.activity_searching);

        FrameLayout searchingShowBgFrame = (FrameLayout) findViewById(R.id.searching_show_bgframe);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        vibrator = new VibratorNotifier(this.getBaseContext());

        /* Set the backgroudn halftone depending on Lock status */
        if (keyguardManager.isKeyguardLocked()) {
            // Behind the lock screen the background is opaque black. Otherwise alpha 0x7F (127 of
            // 255, about half) lets the screen underneath show through.
            searchingShowBgFrame.setBackgroundColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
        } else {
            searchingShowBgFrame.setBackgroundColor(Color.argb(0x7F, 0x00, 0x00, 0x00));
        }

        // The ringer mode is saved before the sound starts, so a later restore returns the mode
        // that was in effect before the alert.
        saveRingerMode();

        /* Start the searching sound */
        startSearchingSound();

        // The vibration starts here and is cancelled in stopAlert.
        startVibration();
        acquireWakeLock();

        findViewById(R.id.searching_show_stop).setOnClickListener(
                new CalledPairCloseListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("CalledPairDevice: onDestroy");
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PassnowApplication application = (PassnowApplication) getApplication();
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("CalledPairDevice: onPause isMyDeviceScreenOn()=" + application.isScreenOn());
        }
        // A pause while the screen is still on leaves the alert running. A pause with the screen
        // off stops it and closes the activity.
        if (!application.isScreenOn()) {
            stopAlert();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("CalledPairDevice: onResume");
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

}
