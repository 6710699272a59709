package jp.co.welrirel.android.passnow.dialog;

/**
 * Holds an adapter position and its item's hash code, used as a content request to send later.
 */
class ContentRequest {
    int index;
    String hash;
    public ContentRequest(int index, String hash) {
        this.index = index;
        this.hash = hash;
    }
}
