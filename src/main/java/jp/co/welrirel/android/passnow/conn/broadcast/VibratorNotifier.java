/*
 * Chooses how each vibration pattern is played by platform level. When isVibrationEnabled() is
 * true, the vibration carries AudioAttributes: notification usage for the short burst and ringtone
 * usage for the looping patterns. Otherwise it falls back to the plain BaseVibrator calls. The
 * short burst is skipped in silent ringer mode, but only on the attribute path. The slow and pulse
 * patterns loop until reset() cancels them.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;

import jp.co.welrirel.android.passnow.util.FileUtils;

public class VibratorNotifier extends BaseVibrator {

    public VibratorNotifier(Context c) {
        super(c);
    }

    /**
     * SDK 21以上で有効
     *
     */
    @TargetApi(21)
    private void vibrateIfNotSilent() {

        // サイレントでない場合のみ動作
        if (!isSilentMode()) {
            // Notification usage with repeat -1 plays the short pattern once.
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .build();
            vibrator.vibrate(SHORT_PATTERN, -1, attributes);
        }
    }

    /**
     * SDK 21以上で有効
     *
     */
    @TargetApi(21)
    private void vibrateSlowWithAttributes() {

        // Ringtone usage with repeat 0 loops the slow pattern until cancelled.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .build();
        vibrator.vibrate(SLOW_PATTERN, 0, attributes);
    }

    /**
     * SDK 21以上で有効
     *
     */
    @TargetApi(21)
    private void vibratePattern() {

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .build();
        // Ringtone usage with repeat 0 loops the long pattern until cancelled.
        vibrator.vibrate(LONG_PATTERN, 0, attributes);
    }

    /**
     * SDK 21未満は無効
     */
    private boolean isVibrationEnabled() {
        // The FileUtils check decides between the attribute overloads and the plain BaseVibrator
        // calls.
        return FileUtils.isSdkAtLeast21();
    }

    @Override
    public void vibrateShort() {
        if (isVibrationEnabled()) {
            vibrateIfNotSilent();
        } else {
            // This fallback vibrates without consulting isSilentMode().
            super.vibrateShort();
        }
    }

    boolean isSilentMode() {
        // Returns false when there is no context or audio service, so vibration then proceeds;
        // vibrate mode also counts as not silent.
        AudioManager mgr = (AudioManager) ((context != null) ? context
                .getSystemService(Context.AUDIO_SERVICE) : null);
        if (mgr != null) {
            return (mgr.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        }
        return false;
    }

    @Override
    public void vibrateSlow() {

        if (isVibrationEnabled()) {
            vibrateSlowWithAttributes();
        } else {
            super.vibrateSlow();
        }
    }

    @Override
    public void vibratePulses() {
        if (isVibrationEnabled()) {
            vibratePattern();
        } else {
            super.vibratePulses();
        }
    }
}
