/*
 * Starts an activity for the called-pair-device completion action by implicit intent, passing the
 * pairing status. NEW_TASK lets a non-Activity context start it, and CLEAR_TOP closes activities
 * above an existing instance.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.Context;
import android.content.Intent;

public class PairActivityLauncher extends BaseTask {

	public PairActivityLauncher(Context context) {
		super(context);
	}

	public void sendCalledPairDevice(int status) {
		Intent intent = new Intent();
		intent.setAction("jp.co.welrirel.android.passnow.ACTION_COMPLETE_ACTION_CALLEDPAIRDEVICE");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("pairconnect_status", status);
		context.startActivity(intent);
	}
}
