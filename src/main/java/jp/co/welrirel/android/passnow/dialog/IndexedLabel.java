package jp.co.welrirel.android.passnow.dialog;

/**
 * Holds an adapter position and its label, used as a content request to send later.
 */
class IndexedLabel {
    int index;
    String label;
    public IndexedLabel(int index, String label) {
        this.index = index;
        this.label = label;
    }
}
