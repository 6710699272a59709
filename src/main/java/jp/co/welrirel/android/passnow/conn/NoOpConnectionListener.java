package jp.co.welrirel.android.passnow.conn;

import jp.co.welrirel.android.passnow.conn.broadcast.ConnectionBroadcaster;
import jp.co.welrirel.android.passnow.conn.broadcast.ConnectionFactory;
import jp.co.welrirel.android.passnow.conn.broadcast.NullConnectionBroadcaster;
import jp.co.welrirel.android.passnow.conn.broadcast.PairActivityLauncher;
import jp.co.welrirel.android.passnow.conn.broadcast.PassnowNotifier;
import jp.co.welrirel.android.passnow.notify.NotifyItemData;
import jp.co.welrirel.android.passnow.protocol.IncomingCall;
import jp.co.welrirel.android.passnow.protocol.TextProvider;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

/**
 * Null-object controller: every command is ignored and every query reports an idle, unpaired,
 * disconnected link. The exception is isRunning, which reports true.
 */
public class NoOpConnectionListener
  implements ConnectionController
{
  private static NoOpConnectionListener activeInstance;

  /**
   * Creates the shared instance lazily. The method is synchronized so that concurrent first calls
   * still yield a single object.
   */
  public static synchronized NoOpConnectionListener getInstance( )
  {
    if( activeInstance == null )
    {
      activeInstance = new NoOpConnectionListener( );
    }
    return activeInstance;
  }

  @Override
  public void onStateChanged( int arg0, int arg1 )
  {
    // do nothing
  }

  @Override
  public void runFunction( int i, ConnectionThread sender, int wait )
  {
    // do nothing
  }

  @Override
  public void showMessage( String message )
  {
    // do nothing
  }

  @Override
  public void connectTo( String pin, ConnectionThread caller, ConnectionInfo request )
  {
    // do nothing
  }

  @Override
  public void startConnection2( String key, boolean isotherSsid, int wifiMode, ConnectionThread sender, int wait )
  {
    // do nothing
  }

  @Override
  public void setState( ConnectionState newstate )
  {
    // do nothing
  }

  @Override
  public void execute( ConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public void executeWith( ConnectionThread sender, int args )
  {
    // do nothing
  }

  @Override
  public void executeWithArgs( ConnectionThread sender, int args1, int args2 )
  {
    // do nothing
  }

  @Override
  public void sendData( ConnectionThread caller, String message, int type )
  {
    // do nothing
  }

  @Override
  public void sendDataWith( ConnectionThread caller, String message, int type, int flags )
  {
    // do nothing
  }

  @Override
  public void sendCredentials( ConnectionThread sender, String wifiInfo, String wifiPsk, boolean wifiEnabled )
  {
    // do nothing
  }

  @Override
  public void notifyItem( ConnectionThread sender, NotifyItemData notify )
  {
    // do nothing
  }

  @Override
  public void handleEvent( ConnectionThread caller, IncomingCall request )
  {
    // do nothing
  }

  @Override
  public void handleStatus( ConnectionThread caller, TextProvider request )
  {
    // do nothing
  }

  @Override
  public void setEnabled( ConnectionThread sender, boolean enable )
  {
    // do nothing
  }

  @Override
  public void onFinished( ConnectionInfo request )
  {
    // do nothing
  }

  @Override
  public void requestPairing( TransferMessage msg, String macAddress, ConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public void requestPairingWith( TransferMessage msg, String macAddress, ConnectionInfo data, ConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public void setOwner( boolean bonding )
  {
    // do nothing
  }

  @Override
  public boolean isActive( )
  {
    return false;
  }

  /**
   * Never reports a match, so a connect loop that polls this never sees success.
   */
  @Override
  public boolean matchesAddress( String macAddress, String deviceName )
  {
    return false;
  }

  @Override
  public void connectBackup( String pin, ConnectionThread caller, ConnectionInfo request )
  {
    // do nothing
  }

  @Override
  public void stopTask( ConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public void stopTaskWith( ConnectionThread sender, int args )
  {
    // do nothing
  }

  @Override
  public void stopTaskWithArgs( ConnectionThread sender, int args1, int args2 )
  {
    // do nothing
  }

  @Override
  public void cancelPairing( TransferMessage msg, String macAddress, ConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public boolean isBonding( )
  {
    return false;
  }

  @Override
  public void resetTask( ConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public void resetTaskWith( ConnectionThread sender, int args )
  {
    // do nothing
  }

  @Override
  public void resetTaskWithArgs( ConnectionThread sender, int args1, int args2 )
  {
    // do nothing
  }

  @Override
  public boolean isOwner( )
  {
    return false;
  }

  @Override
  public void pauseTask( ConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public boolean isConnected( )
  {
    return false;
  }

  @Override
  public void disconnect( )
  {
    // do nothing
  }

  @Override
  public void updateTask( ConnectionThread task )
  {
    // do nothing
  }

  @Override
  public void finishTask( ConnectionThread task )
  {
    // do nothing
  }

  /**
   * Returns true, unlike the other queries. AdhocConnectRequester treats a running controller as a
   * reason to abort, so with this listener it stops at its first check and skips all failure
   * recovery.
   */
  @Override
  public boolean isRunning( )
  {
    return true;
  }

  @Override
  public void start2( )
  {
    // do nothing
  }

  @Override
  public void startTask( ConnectionThread task )
  {
    // do nothing
  }

  @Override
  public void stop( )
  {
    // do nothing
  }

  @Override
  public void cancelTask( ConnectionThread task )
  {
    // do nothing
  }

  @Override
  public void reset( )
  {
    // do nothing
  }

  @Override
  public void retryTask( ConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public boolean hasPeer( )
  {
    return false;
  }

  @Override
  public void enable( )
  {
    // do nothing
  }

  @Override
  public void disable( )
  {
    // do nothing
  }

  @Override
  public ConnectionBroadcaster getDatabase( )
  {
    // Returns a do-nothing broadcaster rather than null, so callers can call methods on the result
    // directly.
    return NullConnectionBroadcaster.getInstance( );
  }

  @Override
  public PassnowNotifier getSettings( )
  {
    // Returns null, so callers must check before use. AdhocConnectRequester calls sendAlert on
    // this only after isRunning is false, which never happens with this listener.
    return null;
  }

  @Override
  public PairActivityLauncher getFunctionTable( )
  {
    return ConnectionFactory.getLauncher( );
  }

  /**
   * Reports 0 for every pairing check, whatever the address or message.
   */
  @Override
  public int checkPairing( ConnectionThread caller, String macAddress, String message )
  {
    return 0;
  }
}
