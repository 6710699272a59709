/*
 * Handles a dial request whose intent data carries a phone number and hands it to the service
 * controller's dial action, then closes at once. It closes without dialing while a database
 * upgrade is pending or no pairing is set.
 */
package jp.co.welrirel.android.passnow;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import jp.co.welrirel.android.passnow.util.DebugLog;

public class PassnowSharedDialActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PassnowApplication application = (PassnowApplication) getApplicationContext();
		
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("onCreate()");
		}
		
		if (application.isDatabaseUpgradePending(this)) {
			if (DebugLog.debugEnabled) {
				DebugLog.logDebug("DB Updating...");
			}
			finish();
		} else if (!application.isPaired())	{
			if (DebugLog.debugEnabled) {
				DebugLog.logDebug("not pair setting");
			}
			finish();
		} else {
        	// Uri.decode turns percent escapes back into characters, and the whole URI string,
        	// scheme included, is what gets passed on.
        	String phoneNumber = Uri.decode(this.getIntent().getData().toString());
        	
	        PassnowServiceController controller = new PassnowServiceController(this);
	        controller.startDial(phoneNumber);
	        finish();
		}
	}
}
