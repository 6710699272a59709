/*
 * Two-valued state, IDLING or PROCESSING, carrying no data or behaviour.
 */
package jp.co.welrirel.android.passnow.conn;

enum ThreadState {
  IDLING,
  PROCESSING
}
