/*
 * Wraps the system Vibrator with three fixed timing patterns in milliseconds, alternating off and
 * on and starting with an initial delay. A repeat index of -1 plays a pattern once. A repeat index
 * of 0 loops it from the start until reset() cancels it.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.Context;
import android.os.Vibrator;

/**
 * バイブレーションによる通知を行います
 */
public abstract class BaseVibrator extends BaseTask {

    public static final long[] SHORT_PATTERN = {
            100, 200, 100, 200
    };

    public static final long[] SLOW_PATTERN = {
            750, 750
    };

    public static final long[] LONG_PATTERN = {
            500, 500, 750, 500, 750, 1000
    };

    protected Vibrator vibrator;

    /**
     * コンストラクタ。
     */
    public BaseVibrator(Context c) {
        super(c);
        // With a null context the vibrator field stays null.
        if (c != null) {
            vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    public void vibrateShort() {
        vibrator.vibrate(SHORT_PATTERN, -1);
    }

    public void vibrateSlow() {
        // Repeat index 0 makes this vibration run until reset() is called.
        vibrator.vibrate(SLOW_PATTERN, 0);
    }

    public void vibratePulses() {
        vibrator.vibrate(LONG_PATTERN, 0);
    }

    @Override
    public void reset() {
        // Overrides the base reset entirely: only the vibration is cancelled, and tag, result and
        // flags are left as they are.
        vibrator.cancel();
    }

}
