package jp.co.welrirel.android.passnow.dialog;

/**
 * Runnable handed to BluetoothStateWaiter by SummaryFragment; running it opens the QR code screen
 * through its owner.
 */
class StartQrCodeRunnable implements Runnable {

    final SummaryFragment owner;

    StartQrCodeRunnable(SummaryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.startQrCodeFragment();
    }

}
