/*
 * Receives the action id of the pressed dialog button, or the cancel action.
 */
package jp.co.welrirel.android.passnow.util;

public interface PermissionCallback {
    void onAction(int action);
}
