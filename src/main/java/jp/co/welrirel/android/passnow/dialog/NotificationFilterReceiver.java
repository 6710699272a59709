/*
 * Forwards the removed-pairing broadcast to the notification-filter fragment, which then leaves
 * for the pairing or summary screen; every other action is ignored.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.Intent;

import jp.co.welrirel.android.passnow.receiver.IntentListener;

class NotificationFilterReceiver implements IntentListener {
    final NotificationFilterFragment owner;

    NotificationFilterReceiver(NotificationFilterFragment owner) {
        this.owner = owner;
    }

    @Override
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action.equals("jp.co.welrirel.android.passnow.ACTION_REMOVE_PAIR_SETTING")) {
            owner.backSummaryFragment();
        }
    }
}
