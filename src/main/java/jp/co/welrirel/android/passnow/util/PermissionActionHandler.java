/*
 * Default callback that PermissionManager gives its dialogs. It turns a button's action id into
 * one of four outcomes: finishing the activity, requesting the missing permissions again, opening
 * this app's details page in system settings, or handing control back to the fragment.
 */
package jp.co.welrirel.android.passnow.util;

import android.provider.Settings;

class PermissionActionHandler implements PermissionCallback {
    final PermissionManager owner;

    PermissionActionHandler(PermissionManager owner) {
        this.owner = owner;
    }

    @Override
    public void onAction(int actionType) {
        if (actionType == PermissionManager.ACTION_EXIT) {
            owner.activity.finish();
        } else if (actionType == PermissionManager.ACTION_REQUEST) {
            owner.requestPermissions();
        } else if (actionType == PermissionManager.ACTION_SETTINGS) {
            String actionString = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
            owner.startSettingsActivity(actionString);
        } else if (actionType == PermissionManager.ACTION_FRAGMENT_RESULT) {
            if (owner.fragment != null) {
                // Uses request code 999, the same code startSettingsActivity uses, with null
                // arrays.
                owner.fragment.onRequestPermissionsResult(999, null, null);
            }
        }
    }
}
