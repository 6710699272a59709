package jp.co.welrirel.android.passnow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.AbstractConnectionThread;
import jp.co.welrirel.android.passnow.conn.PassnowConnectionService;
import jp.co.welrirel.android.passnow.conn.bluetooth.BtConnectionManager;
import jp.co.welrirel.android.passnow.protocol.MessageReader;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.MessageWriter;
import jp.co.welrirel.android.passnow.protocol.ReceiveResult;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommOkMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommSendInfoMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.EmptyEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SendCommOkEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SendCommSendInfoEntry;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.provider.PairDeviceDao;

/**
 * The paired device, played by the test: another phone running this same app. In one JVM the
 * app's singletons allow one side only, so this class speaks the other side's part of the
 * protocol with the project's own MessageWriter and MessageReader, over the streams of a
 * Robolectric Bluetooth socket or of a real socket on 127.0.0.1.
 *
 * Use:
 *   app intents -> service:  PairedPeer.runStartedServices()  delivers every startService intent the
 *                            app sent to the one real PassnowConnectionService, idles the main looper
 *                            (intents for other services are kept in otherServices)
 *   peer dials the app:      PairedPeer peer = PairedPeer.dialListeningService(service);
 *   app dials the peer:      PairedPeer peer = PairedPeer.acceptOutgoingConnection();
 *   Wi-Fi:                   PairedPeer.connectWifi(port) / PairedPeer.overWifi(acceptedSocket)
 *   then:                    peer.send(msg); TransferMessage m = peer.expect(MessageType.X);
 *   pairing, either side:    peer.answerPairingAsListener() / peer.answerPairingAsConnector()
 *   start a test paired:     PairedPeer.pairApp(app)   (stores the peer as the pairing does)
 *   at the end:              peer.close()   drops the link; the last close waits for the app's threads
 */
public class PairedPeer {
    /** Bluetooth address of the peer device. */
    public static final String ADDRESS = "00:11:22:33:AA:BB";
    public static final String WIFI_ADDRESS = "02:11:22:33:aa:bb";
    public static final String NAME = "PeerPhone";
    /** Bounded wait for each message, in ms. */
    public static final long WAIT = 5000;

    /** Intents of the app that started other services than the connection service, in order. */
    public static final List<Intent> otherServices = new ArrayList<Intent>();

    private static ServiceController<PassnowConnectionService> serviceController;

    /** Links of this test not closed yet. */
    private static final Set<PairedPeer> openLinks = new HashSet<PairedPeer>();

    private final InputStream in;
    private final OutputStream out;
    /** The app's end of a Bluetooth link (what it reads), or null over Wi-Fi. */
    private final InputStream appIn;
    /** The app dialled this link. */
    private boolean outgoing;
    private final MessageWriter writer;
    private final MessageReader reader;

    private PairedPeer(InputStream in, OutputStream out, InputStream appIn) {
        this.in = in;
        this.out = out;
        this.appIn = appIn;
        openLinks.add(this);
        writer = new MessageWriter(RuntimeEnvironment.getApplication());
        reader = new MessageReader(RuntimeEnvironment.getApplication());
    }

    /**
     * Delivers each intent the app started a service with to the real PassnowConnectionService
     * (created on first use in each test, after clearing the function table and the accepted UUID
     * left by an earlier test), until none is left, and runs what the main looper holds.
     */
    public static PassnowConnectionService runStartedServices() {
        if (serviceController == null
                || serviceController.get().getApplication() != RuntimeEnvironment.getApplication()) {
            ConnectionFunctionManager.getInstance().clearAllFunctions();
            BtConnectionManager.clearServiceUuid();
            openLinks.clear();
            otherServices.clear();
            serviceController = Robolectric.buildService(PassnowConnectionService.class).create();
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && PassnowConnectionService.class.getName().equals(intent.getComponent().getClassName())) {
                serviceController.withIntent(intent).startCommand(0, 1);
            } else {
                otherServices.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return serviceController.get();
    }

    /** Connects to the RFCOMM server the service listens on (its first AcceptThread). */
    public static PairedPeer dialListeningService(PassnowConnectionService service) throws IOException {
        return dialListeningService(service, ADDRESS);
    }

    /** The same, from a device with another address. */
    public static PairedPeer dialListeningService(PassnowConnectionService service, String address)
            throws IOException {
        Object manager = ReflectionHelpers.getField(service, "btConnection");
        Object acceptThread = ReflectionHelpers.getField(manager, "serverThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "serverSocket");
        BluetoothDevice me = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothServerSocket shadowServer = Shadow.extract(server);
        return over(shadowServer.deviceConnected(me));
    }

    /**
     * The link the app dials the peer with. Robolectric hands out one socket for all devices, made
     * on first use by either side; closing this peer lets the app's next dial get a new one.
     */
    public static PairedPeer acceptOutgoingConnection() throws IOException {
        BluetoothDevice me = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        PairedPeer peer = over(me.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        peer.outgoing = true;
        return peer;
    }

    private static PairedPeer over(BluetoothSocket socket) throws IOException {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        return new PairedPeer(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(),
                socket.getInputStream());
    }

    /** Plays the Wi-Fi side over a socket on 127.0.0.1 (accepted by the test, or see connectWifi). */
    public static PairedPeer overWifi(Socket socket) throws IOException {
        return new PairedPeer(socket.getInputStream(), socket.getOutputStream(), null);
    }

    /** Connects to the app's Wi-Fi server on 127.0.0.1, retrying until it listens. */
    public static PairedPeer connectWifi(int port) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT;
        while (true) {
            try {
                return overWifi(new Socket("127.0.0.1", port));
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    public void send(TransferMessage message) throws IOException {
        writer.sendMessage(RuntimeEnvironment.getApplication(), out, message);
        out.flush();
    }

    /** The next message the app sent, within WAIT ms. */
    public TransferMessage read() throws Exception {
        byte[] buffer = new byte[100 * 1024];
        long deadline = System.currentTimeMillis() + WAIT;
        while (true) {
            Object message = reader.nextMessage();
            if (message != null) {
                return (TransferMessage) message;
            }
            int available = in.available();
            if (available > 0) {
                int length = in.read(buffer, 0, Math.min(available, buffer.length));
                if (reader.analyzeReceiveData(buffer, length) == ReceiveResult.NG) {
                    throw new AssertionError("the app sent a message that does not parse");
                }
            } else if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no message from the app within " + WAIT + " ms");
            } else {
                Thread.sleep(10);
            }
        }
    }

    /** Reads the next message and checks its type. */
    @SuppressWarnings("unchecked")
    public <T extends TransferMessage> T expect(MessageType type) throws Exception {
        TransferMessage message = read();
        if (message.getMESSAGE_TYPE() != type) {
            throw new AssertionError("expected " + type + " but the app sent " + message.getMESSAGE_TYPE());
        }
        return (T) message;
    }

    /** What the peer's app tells about itself, in the form it sends to start a function. */
    public static CommSendInfoMessage info(int function, String appVersion) {
        CommSendInfoMessage info = new CommSendInfoMessage();
        info.wifiMacAddress = WIFI_ADDRESS;
        info.deviceName = NAME;
        info.hasTelephony = true;
        info.appVersion = appVersion;
        info.function = function;
        return info;
    }

    /** The peer's own version: the same build as the app. */
    public static String sameVersion() {
        return ((PassnowApplication) RuntimeEnvironment.getApplication()).getVersionCodeString();
    }

    /**
     * The peer dialled a listening app in pairing mode: reads CONN_COMM_START, sends its device
     * info (function 2), reads CONN_COMM_OK and ends with PAIRING_COMPLETE. Returns the app's OK.
     */
    public TransferMessage answerPairingAsListener() throws Exception {
        expect(MessageType.CONN_COMM_START);
        send(info(2, sameVersion()));
        TransferMessage ok = expect(MessageType.CONN_COMM_OK);
        send(new EmptyEntry(MessageType.PAIRING_COMPLETE));
        return ok;
    }

    /**
     * The app dialled the peer, which listens in pairing mode: sends CONN_COMM_START, reads the
     * app's CONN_COMM_SENDINFO, answers CONN_COMM_OK and reads PAIRING_COMPLETE. Returns the
     * app's device info.
     */
    public CommSendInfoMessage answerPairingAsConnector() throws Exception {
        send(new CommStartMessage(0, 1));
        CommSendInfoMessage sent = expect(MessageType.CONN_COMM_SENDINFO);
        CommOkMessage ok = new CommOkMessage();
        ok.wifiMacAddress = WIFI_ADDRESS;
        ok.deviceName = NAME;
        ok.hasTelephony = true;
        ok.appVersion = sameVersion();
        send(ok);
        expect(MessageType.PAIRING_COMPLETE);
        return sent;
    }

    /**
     * The app asks the peer to take part in a function of the given type (SEND_COMM_SENDINFO,
     * function 1000); the peer consents with SEND_COMM_OK.
     */
    public void answerSendInfo(int functionType) throws Exception {
        SendCommSendInfoEntry request = expect(MessageType.SEND_COMM_SENDINFO);
        assertEquals(1000, request.function);
        assertEquals(functionType, request.functionType);
        SendCommOkEntry ok = new SendCommOkEntry();
        ok.wifiMacAddress = WIFI_ADDRESS;
        ok.deviceName = NAME;
        ok.hasTelephony = true;
        ok.appVersion = sameVersion();
        send(ok);
    }

    /**
     * Leaves the app paired with the peer as a finished pairing does: the devices bonded, the
     * peer's DeviceInfo as the pair and in its PairDevices row.
     */
    public static void pairApp(PassnowApplication app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .setBondState(BluetoothDevice.BOND_BONDED);
        app.setPairInfo(new DeviceInfo(ADDRESS, info(2, sameVersion())));
        new PairDeviceDao(app).savePairDeviceInfo(app.getPairInfo());
    }

    /**
     * Drops the link. A dropped Bluetooth link fails the app's read or write on it with an
     * IOException, as on a phone (Robolectric's pipe would wait on, so the app thread waiting on
     * it is interrupted). Closing the last open link also waits until the app's connection
     * threads have ended, so that none runs on into the next test.
     */
    public void close() throws Exception {
        long deadline = System.currentTimeMillis() + WAIT;
        for (Thread thread : appThreads()) {
            if (waitsOnLink(thread)) {
                thread.interrupt();
                while (thread.isAlive() && waitsOnLink(thread) && System.currentTimeMillis() < deadline) {
                    Thread.sleep(5);
                }
            }
        }
        out.close();
        if (outgoing) {
            ShadowBluetoothDevice.reset();
        }
        openLinks.remove(this);
        if (openLinks.isEmpty()) {
            for (Thread thread : appThreads()) {
                thread.join(Math.max(1, deadline - System.currentTimeMillis()));
                if (thread.isAlive()) {
                    throw new AssertionError(thread.getName() + " still runs after the links dropped");
                }
            }
        }
    }

    private static List<Thread> appThreads() {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof AbstractConnectionThread) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** True while the thread waits on one of this link's pipes (to read, or for room to write). */
    private boolean waitsOnLink(Thread thread) {
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
        LockInfo lock = info != null ? info.getLockInfo() : null;
        return appIn != null && lock != null
                && (lock.getIdentityHashCode() == System.identityHashCode(appIn)
                        || lock.getIdentityHashCode() == System.identityHashCode(in));
    }

    /**
     * expect() for a message larger than the link's buffer (a file block). Each chunk read wakes
     * the app's thread waiting to write the rest, as a blocking read does; a Robolectric pipe
     * otherwise lets that writer look for room again only once a second.
     */
    @SuppressWarnings("unchecked")
    public <T extends TransferMessage> T expectBlock(MessageType type) throws Exception {
        byte[] buffer = new byte[100 * 1024];
        long deadline = System.currentTimeMillis() + WAIT;
        Object message;
        while ((message = reader.nextMessage()) == null) {
            int available = in.available();
            if (available > 0) {
                int length = in.read(buffer, 0, Math.min(available, buffer.length));
                synchronized (in) {
                    in.notifyAll();
                }
                if (reader.analyzeReceiveData(buffer, length) == ReceiveResult.NG) {
                    throw new AssertionError("the app sent a message that does not parse");
                }
            } else if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no message from the app within " + WAIT + " ms");
            } else {
                Thread.sleep(5);
            }
        }
        if (((TransferMessage) message).getMESSAGE_TYPE() != type) {
            throw new AssertionError("expected " + type + " but the app sent "
                    + ((TransferMessage) message).getMESSAGE_TYPE());
        }
        return (T) message;
    }
}
