/*
 * Service that turns numeric connection events into vibration patterns through a VibratorNotifier,
 * and reports itself headless based on an SDK level check.
 */
package jp.co.welrirel.android.passnow.conn;

import jp.co.welrirel.android.passnow.conn.broadcast.ConnectionFactory;
import jp.co.welrirel.android.passnow.conn.broadcast.VibratorNotifier;
import jp.co.welrirel.android.passnow.util.FileUtils;

/**
 * Service to Android
 */
public class PassnowConnectionService extends
        AbstractConnectionService {

    /** Vibrater Manager */
    private VibratorNotifier vibrator = ConnectionFactory.getNotifier();

    /**
     * Headless only when FileUtils.isSdkAtLeast21 returns true, so the same build answers
     * differently on older platforms.
     */
    @Override
    public boolean isHeadless() {
        return FileUtils.isSdkAtLeast21();
    }

    @Override
    void initComponents() {
    }

    @Override
    void initHandlers() {
        // Replaces the notifier taken from ConnectionFactory with one built on this service's
        // base context.
        vibrator = new VibratorNotifier(getBaseContext());
    }

    @Override
    void onCommand(final int event) {
		// Event 4 gives the slow pattern and event 5 the short one; any other event is ignored
		// without error.
		switch (event) {
		case 4:
			vibrator.vibrateSlow();
			break;

		case 5:
			vibrator.vibrateShort();
			break;

		default:
			break;
		}
    }

	@Override
	void onPairError(final int errorReason, final String message) {
	}
}
