/*
 * Carries one received Intent to the receiver's listener, so onReceive can post the callback to a
 * Handler instead of calling it directly.
 */
package jp.co.welrirel.android.passnow.receiver;

import android.content.Intent;

class IntentDispatchTask implements Runnable {
    final SessionReceiver receiver;
    private final Intent intent;

    IntentDispatchTask(SessionReceiver r, Intent i) {
        this.receiver = r;
        this.intent = i;
    }

    @Override
    public void run() {
        receiver.listener.handleIntent(intent);
    }
}
