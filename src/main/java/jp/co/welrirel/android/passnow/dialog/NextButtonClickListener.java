/*
 * Click handler for the summary screen's next button that picks the next step from the
 * application's Bluetooth state.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.view.View;

class NextButtonClickListener implements View.OnClickListener {

    final SummaryFragment owner;

    /**
     * インスタンスを構築します。
     *
     * @param owner オーナークラスです。
     */
    NextButtonClickListener(SummaryFragment owner) {

        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        // getApplication() casts the owner's activity application, so the owner must be attached
        // to an activity when the button is clicked.
        if (owner.getApplication().isBluetoothEnabled()) {
            // Bluetooth有効のため、QRコード画面に遷移する
            owner.startQrCodeFragment();
        } else {
            // Bluetooth有効化確認を行う
            owner.startCommonAlertDialogFragmentForBluetooth();
        }
    }

}
