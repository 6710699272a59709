/*
 * Callback for each broadcast that SessionReceiver forwards to its owner.
 */
package jp.co.welrirel.android.passnow.receiver;

import android.content.Intent;

public interface IntentListener {

    void handleIntent(Intent intent);

}
