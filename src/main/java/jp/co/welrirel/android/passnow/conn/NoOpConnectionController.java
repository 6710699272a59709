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
 * disconnected link. The exception is hasNoWifiConnector, which reports true.
 */
public class NoOpConnectionController
  implements ConnectionController
{
  private static NoOpConnectionController activeInstance;

  /**
   * Creates the shared instance lazily. The method is synchronized so that concurrent first calls
   * still yield a single object.
   */
  public static synchronized NoOpConnectionController getInstance( )
  {
    if( activeInstance == null )
    {
      activeInstance = new NoOpConnectionController( );
    }
    return activeInstance;
  }

  @Override
  public void onStateChanged( int transportType, int mode )
  {
    // do nothing
  }

  @Override
  public void onStorageFull( int errsub, AbstractConnectionThread sender, int function )
  {
    // do nothing
  }

  @Override
  public void setPartnerIpAddress( String ipAddress )
  {
    // do nothing
  }

  @Override
  public void onPairConnectionFailed( String error, AbstractConnectionThread caller, ConnectionInfo info )
  {
    // do nothing
  }

  @Override
  public void finalizeError( String error, boolean isBroadcast, int reason, AbstractConnectionThread sender, int function )
  {
    // do nothing
  }

  @Override
  public void setState( ConnectionState newstate )
  {
    // do nothing
  }

  @Override
  public void cancelAccept( AbstractConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public void cancelConnection( AbstractConnectionThread sender, int function )
  {
    // do nothing
  }

  @Override
  public void onSearchEndRecvCompleted( AbstractConnectionThread sender, int function, int result )
  {
    // do nothing
  }

  @Override
  public void onSmsSendCompleted( AbstractConnectionThread caller, String number, int result )
  {
    // do nothing
  }

  @Override
  public void onBookmarkRecvCompleted( AbstractConnectionThread caller, String url, int option, int result )
  {
    // do nothing
  }

  @Override
  public void onActionViewRecvCompleted( AbstractConnectionThread sender, String filePath, String mimeType, boolean showCompletedToast )
  {
    // do nothing
  }

  @Override
  public void onNotifyRecvCompleted( AbstractConnectionThread sender, NotifyItemData notify )
  {
    // do nothing
  }

  @Override
  public void onDialIncomingRecvCompleted( AbstractConnectionThread caller, IncomingCall call )
  {
    // do nothing
  }

  @Override
  public void onDialRecvCompleted( AbstractConnectionThread caller, TextProvider data )
  {
    // do nothing
  }

  @Override
  public void onTetherChangeRecvCompleted( AbstractConnectionThread sender, boolean isEnabled )
  {
    // do nothing
  }

  @Override
  public void startBtConnection( ConnectionInfo info )
  {
    // do nothing
  }

  @Override
  public void onPairSettingCreateCompleted( TransferMessage message, String address, AbstractConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public void onPairConnectionCompleted( TransferMessage message, String address, ConnectionInfo info, AbstractConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public void setOwner( boolean isOwner )
  {
    // do nothing
  }

  @Override
  public boolean isPairingRequestShown( )
  {
    return false;
  }

  /**
   * Never reports a match, so a connect loop that polls this never sees success.
   */
  @Override
  public boolean connectToAdhocAccessPoint( String networkName, String passphrase )
  {
    return false;
  }

  @Override
  public void onPairDeviceNotfound( String error, AbstractConnectionThread caller, ConnectionInfo info )
  {
    // do nothing
  }

  @Override
  public void ensureWifiSession( AbstractConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public void finalizeConnection( AbstractConnectionThread sender, int function )
  {
    // do nothing
  }

  @Override
  public void onSearchEndSendCompleted( AbstractConnectionThread sender, int function, int result )
  {
    // do nothing
  }

  @Override
  public void onPairSettingSaved( TransferMessage message, String address, AbstractConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public boolean isBonding( )
  {
    return false;
  }

  @Override
  public void onDialSendCompleted( AbstractConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public void finalizeCancel( AbstractConnectionThread sender, int function )
  {
    // do nothing
  }

  @Override
  public void onBookmarkSendCompleted( AbstractConnectionThread sender, int option, int result )
  {
    // do nothing
  }

  @Override
  public boolean isOwner( )
  {
    return false;
  }

  @Override
  public void onNotifySendCompleted( AbstractConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public boolean isCanceled( )
  {
    return false;
  }

  @Override
  public void disconnect( )
  {
    // do nothing
  }

  @Override
  public void onDialIncomingSendCompleted( AbstractConnectionThread task )
  {
    // do nothing
  }

  @Override
  public void onTetherChangeSendCompleted( AbstractConnectionThread task )
  {
    // do nothing
  }

  /**
   * Returns true, unlike the other queries. AdhocConnectRequester treats a controller without a
   * Wi-Fi connector as a reason to abort, so with this controller it stops at its first check and
   * skips all failure recovery.
   */
  @Override
  public boolean hasNoWifiConnector( )
  {
    return true;
  }

  @Override
  public void stopWifiConnector( )
  {
    // do nothing
  }

  @Override
  public void onActionViewSendCompleted( AbstractConnectionThread task )
  {
    // do nothing
  }

  @Override
  public void startConnectingTimer( )
  {
    // do nothing
  }

  @Override
  public void onRemovePairSendCompleted( AbstractConnectionThread task )
  {
    // do nothing
  }

  @Override
  public void stopConnectingTimer( )
  {
    // do nothing
  }

  @Override
  public void onRemovePairRecvCompleted( AbstractConnectionThread sender )
  {
    // do nothing
  }

  @Override
  public boolean hasTurnedWifiOn( )
  {
    return false;
  }

  @Override
  public void restoreWifiOff( )
  {
    // do nothing
  }

  @Override
  public void showConflictToast( )
  {
    // do nothing
  }

  @Override
  public ConnectionBroadcaster getBroadcaster( )
  {
    // Returns a do-nothing broadcaster rather than null, so callers can call methods on the result
    // directly.
    return NullConnectionBroadcaster.getInstance( );
  }

  @Override
  public PassnowNotifier getNotifier( )
  {
    // Returns null, so callers must check before use. AdhocConnectRequester calls sendAlert on
    // this only after hasNoWifiConnector is false, which never happens with this controller.
    return null;
  }

  @Override
  public PairActivityLauncher getLauncher( )
  {
    return ConnectionFactory.getLauncher( );
  }

  /**
   * Reports 0 for every SMS request, whatever the number or text.
   */
  @Override
  public int sendSms( AbstractConnectionThread caller, String number, String text )
  {
    return 0;
  }
}
