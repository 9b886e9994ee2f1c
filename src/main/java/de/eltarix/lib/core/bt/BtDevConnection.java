/*
 * Connects to a paired Bluetooth device over the serial port profile, passes its incoming bytes to
 * the NMEA server and sends queued outgoing data. openSPP checks the adapter and permissions,
 * finds the bonded device by MAC address and starts a WorkerThread. That thread loops over
 * reconnect and read until cancel sets its flag and closes the socket. writeRawData adds outgoing
 * blocks to the inherited queue and posts the first step to the main Handler. Each
 * writeNextDataBlock step sends the head block and posts the next step through
 * DevCallbackRunnable, so blocks go out one at a time on the main thread. The worker, its connect
 * thread and the main thread share the socket, hence the volatile fields.
 */
package de.eltarix.lib.core.bt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import de.eltarix.lib.core.nmea.IpcNMEAServer;
import de.eltarix.lib.tracelog.FbCrashLogger;
import de.eltarix.lib.tracelog.Logger;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

/**
 * BT connection to a device via the serial port profile (SPP)
 */
public final class BtDevConnection extends BtConnection {
    // Worker-thread ------------------------------------------------------------------------------
    private WorkerThread m_BtWorker;

    public BtDevConnection(IpcNMEAServer nmeaSvr) {
        super(nmeaSvr);
    }

    // ------- Open / Close --------------------------------------------------------------------------
    private boolean hasPermissions(Context appCtx) {
        // Before API 23 there are no runtime permissions to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        // From API 31 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted. Between API 23
        // and 30 nothing is checked here and the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(appCtx, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                Logger.INSTANCE.e("BLUETOOTH_SCAN not granted");
                FbCrashLogger.INSTANCE.logMsg("[BtDevConn:hasPermissions] BLUETOOTH_SCAN not granted");
                return false;
            }
            if (ContextCompat.checkSelfPermission(appCtx, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Logger.INSTANCE.e("BLUETOOTH_CONNECT not granted");
                FbCrashLogger.INSTANCE.logMsg("[BtDevConn:hasPermissions] BLUETOOTH_CONNECT not granted");
                return false;
            }
        }
        return true;
    }

    /**
     * Cancels the worker, which closes its socket, then forgets the worker and the device. Queued
     * send data stays in the queue.
     */
    public final void close() {
        Logger.INSTANCE.fe();
        if (m_BtWorker != null) {
            m_BtWorker.cancel();
        }
        m_BtWorker = null;
        setBtDevice(null);
    }

    /**
     * Looks up the paired device with the MAC address and starts connecting to it.
     * The method does not wait for connecting
     * but returns immediately.
     *
     * @param appCtx    app context
     * @param address   MAC address of BT device to open
     * @return          enum State
     */
    public final State openSPP(Context appCtx, String address) {
        // isBtEnabled runs first because it also loads the adapter that the bonded-device search
        // below reads.
        State ret = isBtEnabled(appCtx);
        if (ret != State.Ok) return ret;

        if (!hasPermissions(appCtx)) return State.NotGranted;
        try {
            // Suche device in der Gepaart-Liste
            BluetoothAdapter adapter = getBtAdapter();
            BluetoothDevice btDev = null;
            if (adapter != null) {
                // Only bonded devices are searched, and the MAC must match with equals, so letter
                // case must agree: "aa:bb" would not match "AA:BB".
                Iterable<BluetoothDevice> set = adapter.getBondedDevices();
                if (set != null) {
                    Iterator<BluetoothDevice> it = set.iterator();
                    while (it.hasNext()) {
                        BluetoothDevice cur = it.next();
                        if (Intrinsics.areEqual(cur.getAddress(), address)) {
                            btDev = cur;
                            break;
                        }
                    }
                }
            }
            // gefundenes Device bzw. null merken
            setBtDevice(btDev);
            // A device not found in the list is stored as null, which clears any earlier device.
            if (getBtDevice() == null) {
                String errMsg = "MAC " + address + " is not paired";
                Logger.INSTANCE.e(errMsg);
                FbCrashLogger.INSTANCE.logMsg("[BtDevConn:openSPP] " + errMsg);
                return State.NotPaired;
            }
        } catch (SecurityException se) {
            Logger.INSTANCE.e(se, "openSPP (sec):");
            FbCrashLogger.INSTANCE.logExc(se, "[BtDevConn:openSPP]");
            return State.NotGranted;
        } catch (Exception ex) {
            Logger.INSTANCE.e(ex, "openSPP (err):");
            FbCrashLogger.INSTANCE.logExc(ex, "[BtDevConn:openSPP]");
            return State.Failed;
        }

        String openTag = "bt-open: " + address;
        Logger.INSTANCE.d(openTag);
        FbCrashLogger.INSTANCE.logMsg("[BtDevConn:openSPP] " + openTag);

        // evtl. alten Worker beenden
        if (m_BtWorker != null) {
            // The old worker is only signalled to stop; it is not awaited before the new one
            // starts.
            m_BtWorker.cancel();
        }

        // neuen Worker anlegen
        m_BtWorker = new WorkerThread();
        // The constructor already tried to create the socket. An invalid worker means there was no
        // device or socket creation failed, and close then clears the state.
        if (!m_BtWorker.isValid()) { // invalider worker
            close();
            return State.Failed;
        }

        // .. and start it
        Thread worker = m_BtWorker;
        if (worker != null) {
            worker.start();
        }

        // Ok means the worker was started, not that the device is connected; connecting happens on
        // the worker thread.
        return State.Ok;
    }

    // ------- Send data  ----------------------------------------------------------------------------

    public final void writeRawData(byte[] data) {
        // The queue list is the lock, shared with writeNextDataBlock.
        synchronized (getSendDataQueue()) {
            boolean empty = getSendDataQueue().isEmpty();
            getSendDataQueue().add(data);
            // A send chain starts only when the queue was empty, since blocks leave the queue only
            // through a running chain. Example: three quick writes post one callback; the other
            // two just append and the chain sends them.
            if (empty) {
                getMainHandler().post(new DevCallbackRunnable(this, 0));
            }
        }
    }

    private void writeNextDataBlock() {
        // Runs on the main thread through posted callbacks and holds the queue lock during the
        // blocking socket write.
        synchronized (getSendDataQueue()) {
            List list = getSendDataQueue();
            Intrinsics.checkNotNullParameter(list, "<this>");
            // The head block is only peeked here. It leaves the queue only after a successful
            // send, so a failed block is sent again first.
            byte[] block = (byte[]) (list.isEmpty() ? null : list.get(0));
            if (block != null) {
                boolean success = false;
                if (m_BtWorker != null) {
                    success = m_BtWorker.send$core_lib_release(block);
                }
                if (success) {
                    // Wenn Sende-Erfolg -> Block entfernen und im UI-Thread nächsten Block senden
                    getSendDataQueue().remove(0);
                    // The next step is posted rather than looped here, so other main-thread work
                    // can run between blocks. An empty queue ends the chain at the null check
                    // above.
                    getMainHandler().post(new DevCallbackRunnable(this, 1));
                } else {
                    // sonst erneut später versuchen
                    Logger.INSTANCE.e("Error send data block to BT device - retry in 100ms");
                    FbCrashLogger.INSTANCE.logMsg("[BtDevCon] Error send data block to BT device - retry in 100ms");
                    // On failure, including when no worker exists, the block stays at the head and
                    // the same step runs again after 100 ms.
                    getMainHandler().postDelayed(new DevCallbackRunnable(this, 2), 100L);
                }
            }
        }
    }

    /**
     * Static entry points called by DevCallbackRunnable. All three run the same send step and
     * differ only in which post they serve.
     */
    static void writeNextDataBlockPosted(BtDevConnection btDevConnection) {
        Intrinsics.checkNotNullParameter(btDevConnection, "this$0");
        btDevConnection.writeNextDataBlock();
    }

    static void retryWriteNextDataBlock(BtDevConnection btDevConnection) {
        Intrinsics.checkNotNullParameter(btDevConnection, "this$0");
        btDevConnection.writeNextDataBlock();
    }

    static void writeRawDataPosted(BtDevConnection btDevConnection) {
        Intrinsics.checkNotNullParameter(btDevConnection, "this$0");
        btDevConnection.writeNextDataBlock();
    }

    // SPP worker thread --------------------------------------------------------------------------

    /**
     * Thread mit Funktionen zum seriellen Verbinden, Lesen und Schreiben
     * über eine RFComm-Socket-Verbindung per SPP-Profil.
     */
    public final class WorkerThread extends Thread {
        /**
         * One 4096-byte buffer is reused for every read and handed to the server together with the
         * count of valid bytes.
         */
        private final byte[] m_ReadBuffer; // Lesepuffer
        /**
         * Volatile because cancel and closeSocket run on the main thread while run, read and
         * ConnectThread use the socket on other threads.
         */
        private volatile BluetoothSocket m_Socket;

        /**
         * Connect wait in seconds: reset to 2 after a connection and raised by one per failed
         * attempt, up to 5.
         */
        private int m_WaitConnect = 2; // Sekunden
        /**
         * Set by cancel from another thread and polled by every loop in the worker.
         */
        private volatile boolean m_DoCancel;

        /**
         * Thread anlegen und Socket erzeugen.
         */
        public WorkerThread() {
            super();
            m_ReadBuffer = new byte[4096];
            m_DoCancel = false;
            // Creating the socket here, on the caller's thread, lets openSPP check isValid right
            // after construction.
            createSocket();
        }

        // ------- Socket --------------------------------------------------------------------------------
        private boolean createSocket() {
            // An existing socket is reused; a new one is created only when the field is null.
            boolean ok = (m_Socket != null);
            if (!ok) {
                if (getBtDevice() != null) {
                    try {
                        Logger.INSTANCE.d("Create socket: " + getBtDevice());
                        // SPP UUID
                        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                        // This only creates the socket; ConnectThread connects it later.
                        m_Socket = getBtDevice().createRfcommSocketToServiceRecord(uuid);
                        ok = true;
                    } catch (Exception e) {
                        Logger.INSTANCE.e(e, "[BT-Create]");
                        FbCrashLogger.INSTANCE.logExc(e, "[BtDevConn:createSocket]");
                        m_Socket = null;
                    }
                }
            } // !ok ?
            return ok;
        }


        /**
         * Closing also makes a blocked connect or read on this socket fail, which is how cancel
         * and connect timeouts stop them.
         */
        private void closeSocket() {
            Logger.INSTANCE.d("Close socket");
            try {
                if (m_Socket != null) {
                    m_Socket.close();
                }
            } catch (Exception e) {
                Logger.INSTANCE.ex(e);
            } finally {
                // Nulling in finally lets the next createSocket build a new socket even if close
                // threw.
                m_Socket = null;
            }
        }

        public final boolean isValid() {
            return m_Socket != null;
        }

        // ------- Connection ----------------------------------------------------------------------------

        /**
         * Verbindet die Socket im Hintergrund.
         */
        @SuppressLint("MissingPermission")
        public final class ConnectThread extends Thread {
            @Override
            public void run() {
                try {
                    Logger.INSTANCE.d("socket.connect");
                    if (!m_DoCancel) {
                        BluetoothAdapter adapter = getBtAdapter();
                        if (adapter != null) {
                            // Discovery is cancelled before connecting because an ongoing scan
                            // slows down connection setup.
                            adapter.cancelDiscovery();
                        }
                        // Reading the field once means a concurrent closeSocket cannot null it
                        // between the check and the connect call.
                        BluetoothSocket sock = m_Socket;
                        if (sock != null) {
                            sock.connect();
                        }
                    }
                } catch (Exception e) {
                    Logger.INSTANCE.e(e, "[BT-Connect]");
                    FbCrashLogger.INSTANCE.logExc(e, "[BtDevConn:connectSocket]");
                }
            }
        }

        private boolean reconnect(int waitSec) {
            String statTag = "reconnect: " + waitSec + "s";
            Logger.INSTANCE.d(statTag);
            FbCrashLogger.INSTANCE.logMsg("[BtDevConn:reconnect] " + statTag);
            if (m_DoCancel || !createSocket()) return false;
            if ((m_Socket != null) && m_Socket.isConnected()) return true;

            int count = 0;
            while (!m_DoCancel && (m_DoCancel || (count < 10))) { // 0,5s pause
                SystemClock.sleep(50L);
                count++;
            }
            if (!m_DoCancel) {
                ConnectThread connector = new ConnectThread();
                connector.start();
            }

            // Warte für [waitSec] Sekunden
            count = 0;
            // Polls every 50 ms for up to 20 * waitSec steps: waitSec 2 gives 40 steps, about 2 s.
            // Once connected the sleep is skipped, so the remaining steps pass at once. The loop
            // also ends when cancel nulls the socket.
            while (!m_DoCancel && (m_Socket != null) && (count < (20 * waitSec))) {
                boolean conn = (m_Socket != null) && m_Socket.isConnected();
                if (!conn) SystemClock.sleep(50L);
                count++;
            }
            if (m_DoCancel) return false;
            if ((m_Socket != null) && m_Socket.isConnected()) return true;

            // On timeout, closing aborts the pending connect in ConnectThread and nulls the
            // socket, so the next attempt creates a fresh one.
            closeSocket();
            return false;
        }

        private void read() {
            Logger.INSTANCE.fe();

            BluetoothSocket socket = m_Socket;
            if (socket == null) return;
            int read = 0;
            // Loops until read returns -1 at end of stream or throws, for example when cancel
            // closes the socket.
            while (read >= 0) {
                try {
                    read = socket.getInputStream().read(m_ReadBuffer, 0, m_ReadBuffer.length);
                    if (read > 0) {
                        // Pass received NMEA data to service.
                        // No parsing or trace logging here
                        IpcNMEAServer srv = (IpcNMEAServer) (getNmeaServer().get());
                        if (srv != null) {
                            srv.feedExternalRawData(m_ReadBuffer, read);
                        }
                    } else {  // pass another thread a chance
                        SystemClock.sleep(10L);
                    }
                } catch (Exception e) {
                    Logger.INSTANCE.e(e, "[BT-Read]");
                    FbCrashLogger.INSTANCE.logExc(e, "[BtDevConn:read]");
                    // Nulling the socket here makes the next reconnect create a new one.
                    closeSocket();
                    return;
                }
            }
        }

        public final void cancel() {
            Logger.INSTANCE.fe();
            // The flag is set before closing, so the read loop woken by the close ends run instead
            // of reconnecting.
            m_DoCancel = true;
            closeSocket();
        }

        /**
         * Verbinden und lesen, bis der Thread per cancel() beendet wird.
         */
        @Override
        public void run() {
            // Each pass either connects and reads until the link ends, or fails and waits longer
            // on the next pass. Example: repeated failures wait 2, 3, 4, 5, 5 s, each after the
            // 0.5 s pause.
            while (!m_DoCancel) {
                if (reconnect(m_WaitConnect)) {
                    // Gibt es für das neue Peripherie-Device eine spezielle Initialisierung ?
                    m_WaitConnect = 2;
                    String devInit = checkDeviceInit();
                    if (devInit != null) {
                        // The init text is sent 500 ms later on the main thread while this thread
                        // is already inside read.
                        getMainHandler().postDelayed(() -> sendTextData(this, devInit), 500L);
                    }

                    // lesen, bis die Verbindung endet
                    read();
                } else {
                    // Wartezeit bei fehlgeschlagenem Verbindungsversuch vergrößern
                    if (m_WaitConnect < 5) {
                        m_WaitConnect++;
                    }
                }
            }
            // Final close after cancel. Exceptions are ignored because the socket is dropped
            // either way.
            try {
                if (m_Socket != null) {
                    m_Socket.close();
                }
            } catch (Exception ignored) {
                // Exception ignorieren
            } finally {
                m_Socket = null;
            }
        }

        private static void sendTextData(WorkerThread btWorker, String data) {
            Intrinsics.checkNotNullParameter(btWorker, "this$0");
            Intrinsics.checkNotNullParameter(data, "$it");
            // The text goes out as UTF-8 bytes straight through send, bypassing the queue, and the
            // send result is ignored.
            byte[] bytes = data.getBytes(kotlin.text.Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            btWorker.send$core_lib_release(bytes);
        }

        /**
         * Sende-Funktion: Bytearray senden über Output-Stream des Sockets.
         *
         * @param raw Rohdaten zum Senden
         * @return ok/fail
         */
        public final boolean send$core_lib_release(byte[] raw) {
            // The write runs on the caller's thread (the main thread for the queue) and may block.
            // An exception, a missing socket or a missing stream gives false.
            boolean ok = false;
            try {
                BluetoothSocket socket = m_Socket;
                if (socket != null) {
                    OutputStream stream = socket.getOutputStream();
                    if (stream != null) {
                        stream.write(raw);
                        ok = true;
                    }
                }
            } catch (Exception e) {
                Logger.INSTANCE.e(e, "[BT-Send]");
                FbCrashLogger.INSTANCE.logExc(e, "[BtDevConn:send]");
                ok = false;
            }
            return ok;
        }
    }
}
