/*
 * Timer task that sends one stored message through its owner thread each time it fires, then asks
 * the owner to wait again. Beacons keep repeating for as long as each run reschedules through
 * scheduleWait.
 */
package jp.co.welrirel.android.passnow.conn;

import java.util.TimerTask;

import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.util.DebugLog;

public class BeaconSendTask
  extends TimerTask
{
  AbstractConnectionThread owner;
  int              function;
  TransferMessage         request;

  /**
   * Package-private; stores the three references as given, and none of them is checked for null.
   */
  BeaconSendTask( AbstractConnectionThread thread, int function, TransferMessage msg )
  {
    owner = thread;
    this.function = function;
    request = msg;
  }

  /**
   * Sends one beacon, then has the owner schedule the next run 5 * 1000 = 5000 ms later, passing
   * function on unchanged.
   */
  @Override
  public void run( )
  {
    DebugLog.logErrorMessage( "run()" );
    DebugLog.logDebug( "[BEACON][SEND] send next beacon-request. beaconcount=" + owner.beaconCount );
    if( owner != null )
    {
      owner.sendQuietly( request );
      DebugLog.logDebug( "[BEACON][SEND] beaconcount=" + owner.beaconCount + " waittime=5000" );
      owner.scheduleWait( 5 * 1000, function );
    }
  }
}
