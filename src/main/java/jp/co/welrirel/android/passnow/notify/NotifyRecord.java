/*
 * Mutable holder for one entry of the recent-notification history: post time, package name and
 * ticker text, compared as a triple to spot repeated posts.
 */
package jp.co.welrirel.android.passnow.notify;

// 直近7個のNotificationのrecordを記録しておく為のクラス
class NotifyRecord {
    /**
     * onCreate fills each slot with zero and nulls, which marks the slot as unused.
     */
    private long   when;
    private String packageName;
    private String tickerText;

    NotifyRecord(long when, String packageName, String tickerText) {
        this.when = when;
        this.packageName = packageName;
        this.tickerText = tickerText;
    }

    final long getWhen() {
        return when;
    }

    void setWhen(long when) {
        this.when = when;
    }

    void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    final String getPackageName() {
        return packageName;
    }

    final void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    final String getTickerText() {
        return tickerText;
    }
}
