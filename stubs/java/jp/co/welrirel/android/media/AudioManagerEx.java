/*
 * Stand-in for the phone maker's framework class jp.co.welrirel.android.media.AudioManagerEx, which ships only
 * in the maker's system image. It keeps the extended ringer mode in memory, starting from the platform ringer
 * mode, with just the members the app calls.
 */
package jp.co.welrirel.android.media;

import android.content.Context;
import android.media.AudioManager;

public class AudioManagerEx {
    private static Integer ringerModeEx;

    private final AudioManager audioManager;

    public AudioManagerEx(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getRingerModeEx() {
        return ringerModeEx != null ? ringerModeEx : audioManager.getRingerMode();
    }

    public void setRingerModeEx(int mode) {
        ringerModeEx = mode;
    }
}
