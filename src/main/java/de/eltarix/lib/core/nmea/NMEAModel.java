/*
 * Keeps the latest parsed NMEA sentences, raw device lines, device-source state and RTCM status
 * received from a local IPC NMEA client, and fans each event out to registered listeners.
 * startClient creates the client, chooses which notification groups it sends, and installs this
 * object as its status, NMEA, raw-data, command and RTCM listener, so later events arrive through
 * those callbacks. Each callback first updates shared state (the NMEAUnion, the no-data counter,
 * the device source, the RTCM status) and then notifies the matching weakly held listener list
 * under that list's own lock. Raw lines are buffered until a consumer pops them, and RTCM data
 * blocks can be forwarded to one Bluetooth connection.
 */
package de.eltarix.lib.core.nmea;

import androidx.annotation.NonNull;

import de.eltarix.lib.core.bt.BtBleConnection;
import de.eltarix.lib.core.bt.BtDevConnection;
import de.eltarix.lib.core.enums.DeviceEnums;
import de.eltarix.lib.core.enums.IpcEnums;
import de.eltarix.lib.core.nmea.NMEAString.NmeaType;
import de.eltarix.lib.core.provider.DataProvider;
import de.eltarix.lib.core.trs.RefSystem;
import de.eltarix.lib.tracelog.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Implements the client's five callback interfaces so one instance receives every client event;
 * outside code subscribes through the register methods further down instead of through the client.
 */
public class NMEAModel implements
        IpcNMEAClient.INMEAStatusListener,
        IpcNMEAClient.INMEADataListener,
        IpcNMEAClient.IRawDataListener,
        IpcNMEAClient.IRTCMListener,
        IpcNMEAClient.IDevCmdListener
{
    /**
     * Fired from onNMEAStatusOpened, onNMEAStatusClosed and the two raw-data callbacks that report
     * baudrates and missing data.
     */
    public interface INMEAStatus {
        void onNMEADeviceSource(DeviceEnums.Source newSource, DeviceEnums.Source oldSource);      // Notify if NMEA-Source changes
        /**
         * Either baudrate and baudrateAlt carry the reported rates and noDataSince is 0, or both
         * rates are -1 and noDataSince is the positive value last reported by the client.
         */
        void onNMEADeviceData(int baudrate, int baudrateAlt, int noDataSince);      // Callback for current device-data
        }

    public interface INMEAUpdate {
        void onNMEAMissing(Map<NmeaType, Integer> missing);                       // NMEA-Strings missing
        /**
         * nmeaUnion is the same shared instance held in nmeaData on every call, so a listener that
         * keeps it sees later updates and the reset done on device close; nmeaType names the
         * sentence that just changed.
         */
        void onNMEAChanged(NMEAUnion nmeaUnion, NmeaType nmeaType);               // any change on nmea-data
    }

    /**
     * Each of these is forwarded unchanged from the matching client command callback to every live
     * registered listener.
     */
    public interface IDevCmdStatus {
        void onDevCmdBoardDetected(DevCommand cmd);                                 // DevCommand-Board detected
        void onDevCmdSent(DevCommand cmd, int resendCount);                         // DevCommand sent
        void onDevCmdReceivedAck(DevCommand cmd);                                   // Received AcK for DevCommand
        void onDevCmdReceivedNak(DevCommand cmd);                                   // Received NaK for DevCommand (command not successful)
        }

    /**
     * For the callbacks that change it, the value returned by getRtcmStatus is updated before
     * these are fired, so a monitor can read it inside the callback.
     */
    public interface IRTCMMonitor {
        void onRTCMInputOpened();
        void onRTCMInputFailed(String error);
        void onRTCMInputClosed();
        void onRTCMDataMsgsParsed(short[] detectedMsgIds, byte detectedMSM7Bitmask);
        void onRTCMRawDataReceived();
        void onRTCMRefSystemChanged(RefSystem rtcmRefSystem);
        }

    // Enumerations
    @SuppressWarnings("SpellCheckingInspection")
    public enum RTCMStatus {Offline, Online, HasRTCM};

    // Association to IPC-NMEA-Server
    private IpcNMEAClient m_NmeaClient;

    // Internal variables
    private boolean m_IsInitialized;
    /**
     * Single mutable instance handed to every update listener; each sentence callback replaces one
     * part of it and stamps that part's receive time in milliseconds, and resetNMEA clears it when
     * the device closes.
     */
    private final NMEAUnion nmeaData = new NMEAUnion();                                     // contains NMEA-data
    /**
     * Set by onRawDataMissing and zeroed when a positive baudrate arrives or on reset; while it is
     * above zero, baudrate reports are replaced by a no-data report.
     */
    private int m_NoDataSince;                                                              // current noData-active time
    /**
     * Holds the previous source so onNMEAStatusOpened can pass it as oldSource; set to Offline
     * after a close.
     */
    private DeviceEnums.Source m_DeviceSource = DeviceEnums.Source.Offline;                  // device-source as reported by server
    /**
     * Filled from the client's raw-line callback and emptied by popRawDataList; guarded by its own
     * monitor and trimmed in onRawLineReceived so it stays bounded.
     */
    private final List<String> m_RawDataList = new ArrayList<>();                           // New raw-lines
    /**
     * At most one of these two routes is non-null, because each routing setter clears the other;
     * raw RTCM blocks go to whichever is set.
     */
    private BtBleConnection m_RouteRTCMtoBLE;
    private BtDevConnection m_RouteRTCMtoBTC;

    // Event-delegates to fire for update of NMEA-data
    private final ArrayList<WeakReference<INMEAStatus>> m_StatusListeners = new ArrayList<>();
    /**
     * Listeners are held weakly, so registering does not keep them alive; entries whose listener
     * was collected are skipped during notification and remain in the list until stopClient clears
     * it.
     */
    private final ArrayList<WeakReference<INMEAUpdate>> m_UpdateListeners = new ArrayList<>();
    /**
     * Each list is also the lock for its own register, unregister and notify loops, so a
     * registration from another thread cannot change a list while one of those loops iterates it.
     */
    private final ArrayList<WeakReference<IRTCMMonitor>> m_RTCMisteners = new ArrayList<>();
    private final ArrayList<WeakReference<IDevCmdStatus>> m_DevCmdListeners = new ArrayList<>();

    // RTCM-Values
    private RTCMStatus rtcmStatus = RTCMStatus.Offline;                                     // RTCM extra status


    //-----------------------------------------------------------------------------------------------------------
    // Get NMEA data
    //-----------------------------------------------------------------------------------------------------------
    public final NMEAUnion getNmeaData() { return nmeaData;}

    //-----------------------------------------------------------------------------------------------------------
    // Get RTCM reference system
    //-----------------------------------------------------------------------------------------------------------
    public final RefSystem getRtcmRefSystem() { return m_NmeaClient.getRtcmRefSystem(); }

    //-----------------------------------------------------------------------------------------------------------
    // Get RTCM status
    //-----------------------------------------------------------------------------------------------------------
    public final RTCMStatus getRtcmStatus() { return rtcmStatus; }

    //-----------------------------------------------------------------------------------------------------------
    // Reset all NMEA-data
    //-----------------------------------------------------------------------------------------------------------
    private void resetNMEA() {
        // Clears the stored sentences and their timestamps; no update listener is told about the
        // reset.
        nmeaData.reset();
        // Zeroing the counter lets the next baudrate report pass through instead of being replaced
        // by a no-data report.
        m_NoDataSince = 0;
    }

    //-----------------------------------------------------------------------------------------------------------
    // Set/Remove listener for raw-data
    //-----------------------------------------------------------------------------------------------------------
    public final void notifyOnRawDataChanged(boolean bSet) {
        // Enabling uses the same RawData mask that startClient sets, and 0 switches the group off;
        // the client must already exist, so call this only after startClient.
        if (bSet) m_NmeaClient.setNotificiations(IpcEnums.Group.RawData, 128L);
        else m_NmeaClient.setNotificiations(IpcEnums.Group.RawData, 0);
    }


    //===========================================================================================================
    // Internal callback for Status/Data notifications from NMEA-IPC-Client
    //===========================================================================================================

    // Callback for server-IPC reporting a NMEA-client change
    @Override
    public void onNMEAStatusOpened(@NonNull DeviceEnums.Source devSource) {
        Logger.INSTANCE.d(String.valueOf(devSource));
        // Listeners are notified before m_DeviceSource is updated, so they receive the new source
        // together with the one active until now; moving the assignment above the loop would make
        // both arguments equal.
        synchronized (m_StatusListeners) {
            for (WeakReference<INMEAStatus> w : m_StatusListeners) {
                INMEAStatus nmeaStatus = w.get();
                if (nmeaStatus != null) {
                    nmeaStatus.onNMEADeviceSource(devSource, m_DeviceSource);
                }
            }
        }
        m_DeviceSource = devSource;
    }

    @Override
    public void onNMEAStatusClosed(@NonNull DeviceEnums.Source devSource) {
        Logger.INSTANCE.d(String.valueOf(devSource));
        // Stored NMEA data and the no-data counter are discarded before anyone is told, so a
        // status listener that reads getNmeaData during the callback already sees an empty union.
        resetNMEA();
        m_DeviceSource = DeviceEnums.Source.Offline;
        synchronized (m_StatusListeners) {
            for (WeakReference<INMEAStatus> w : m_StatusListeners) {
                INMEAStatus nmeaStatus = w.get();
                if (nmeaStatus != null) {
                    // Argument order is new source first: listeners get Offline as the new source
                    // and the closing source as the old one.
                    nmeaStatus.onNMEADeviceSource(m_DeviceSource, devSource );
                }
            }
        }
    }

    @Override
    public void onRawDataBaudrates(int baudrate, int altBaudrate) {
        // A positive rate means data is arriving again, so any earlier no-data period ends here;
        // zero or a negative rate leaves the counter as onRawDataMissing set it.
        if (baudrate > 0) {
            m_NoDataSince = 0;
        }
        synchronized (m_StatusListeners) {
            for (WeakReference<INMEAStatus> w : m_StatusListeners) {
                INMEAStatus nmeaStatus;
                // Example: after onRawDataMissing(5), a call with baudrate 0 reports (-1, -1, 5)
                // to every listener; a later call with 9600 first clears the counter and then
                // reports (9600, altBaudrate, 0). The test is repeated per listener, but its
                // result cannot change inside the loop.
                if (m_NoDataSince > 0) {
                    nmeaStatus = w.get();
                    if (nmeaStatus != null) {
                        nmeaStatus.onNMEADeviceData(-1, -1, m_NoDataSince);
                    }
                }
                else {
                    nmeaStatus = w.get();
                    if (nmeaStatus != null) {
                        nmeaStatus.onNMEADeviceData(baudrate, altBaudrate, 0);
                    }
                }
            }
        }
    }

    @Override
    public void onRawDataMissing(int noDataSince) {
        // Stored even when zero or negative, which lets later baudrate reports through, but only a
        // positive value triggers a notification.
        m_NoDataSince = noDataSince;
        if (noDataSince > 0) {
            synchronized (m_StatusListeners) {
                for (WeakReference<INMEAStatus> w : m_StatusListeners) {
                    INMEAStatus nmeaStatus = w.get();
                    if (nmeaStatus != null) {
                        nmeaStatus.onNMEADeviceData(-1, -1, noDataSince);
                    }
                }
            }
        }
    }

    // Generic NMEA-strings are not handled here
    @Override
    public void onNMEAReceived(@NonNull NMEAString nmea) {
    }

    // Callbacks for parsed NMEA-strings from server-IPC
    @Override
    public void onNMEAReceived(@NonNull GGAString gga) {
        // Every sentence callback follows the same order: store the sentence, stamp
        // System.currentTimeMillis as its receive time, notify update listeners with the whole
        // union, and for some types hand the sentence on to the DataProvider.
        nmeaData.setGga(gga);
        nmeaData.setGotGGA(System.currentTimeMillis());
        synchronized (m_UpdateListeners) {
            for (WeakReference<INMEAUpdate> w : m_UpdateListeners) {
                INMEAUpdate nmeaUpdate = w.get();
                if (nmeaUpdate != null) {
                    nmeaUpdate.onNMEAChanged(nmeaData, NmeaType.Gga);        // Update via GGA
                }
            }
        }
        // The provider is looked up on each sentence and may be absent, in which case only the
        // listeners see it; GGA, GSA, GST, RMC, PTL and PPM are forwarded this way, the other
        // types stay in the union only.
        DataProvider dataProvider = DataProvider.Companion.getDataProvider();
        if (dataProvider != null) {
            dataProvider.setNmeaString(gga);
        }
    }

    @Override
    public void onNMEAReceived(GSAString gsa) {
        nmeaData.setGsa(gsa);
        nmeaData.setGotGSA(System.currentTimeMillis());
        synchronized (m_UpdateListeners) {
            for (WeakReference<INMEAUpdate> w : m_UpdateListeners) {
                INMEAUpdate nmeaUpdate = w.get();
                if (nmeaUpdate != null) {
                    nmeaUpdate.onNMEAChanged(nmeaData, NmeaType.Gsa);        // Update via GSA
                }
            }
        }
        DataProvider dataProvider = DataProvider.Companion.getDataProvider();
        if (dataProvider != null) {
            dataProvider.setNmeaString(gsa);
        }
    }

    @Override
    public void onNMEAReceived(GSTString gst) {
        nmeaData.setGst(gst);
        nmeaData.setGotGST(System.currentTimeMillis());
        synchronized (m_UpdateListeners) {
            for (WeakReference<INMEAUpdate> w : m_UpdateListeners) {
                INMEAUpdate nmeaUpdate = w.get();
                if (nmeaUpdate != null) {
                    nmeaUpdate.onNMEAChanged(nmeaData, NmeaType.Gst);        // Update via GST
                }
            }
        }
        DataProvider dataProvider = DataProvider.Companion.getDataProvider();
        if (dataProvider != null) {
            dataProvider.setNmeaString(gst);
        }
    }

    @Override
    public void onNMEAReceived(HDTString hdt) {
        // HDT is stored and announced but not passed to the DataProvider.
        nmeaData.setHdt(hdt);
        nmeaData.setGotHDT(System.currentTimeMillis());
        synchronized (m_UpdateListeners) {
            for (WeakReference<INMEAUpdate> w : m_UpdateListeners) {
                INMEAUpdate nmeaUpdate = w.get();
                if (nmeaUpdate != null) {
                    nmeaUpdate.onNMEAChanged(nmeaData, NmeaType.Hdt);        // Update via HDT
                }
            }
        }
    }

    @Override
    public void onNMEAReceived(ZDAString zda) {
        // ZDA likewise updates only the union and its listeners.
        nmeaData.setZda(zda);
        nmeaData.setGotZDA(System.currentTimeMillis());
        synchronized (m_UpdateListeners) {
            for (WeakReference<INMEAUpdate> w : m_UpdateListeners) {
                INMEAUpdate nmeaUpdate = w.get();
                if (nmeaUpdate != null) {
                    nmeaUpdate.onNMEAChanged(nmeaData, NmeaType.Zda);        // Update via ZDA
                }
            }
        }
    }

    @Override
    public void onNMEAReceived(RMCString rmc) {
        nmeaData.setRmc(rmc);
        nmeaData.setGotRMC(System.currentTimeMillis());
        synchronized (m_UpdateListeners) {
            for (WeakReference<INMEAUpdate> w : m_UpdateListeners) {
                INMEAUpdate nmeaUpdate = w.get();
                if (nmeaUpdate != null) {
                    nmeaUpdate.onNMEAChanged(nmeaData, NmeaType.Rmc);        // Update via RMC
                }
            }
        }
        DataProvider dataProvider = DataProvider.Companion.getDataProvider();
        if (dataProvider != null) {
            dataProvider.setNmeaString(rmc);
        }
    }

    @Override
    public void onNMEAReceived(PTLString ptl) {
        nmeaData.setPtl(ptl);
        nmeaData.setGotPTL(System.currentTimeMillis());
        synchronized (m_UpdateListeners) {
            for (WeakReference<INMEAUpdate> w : m_UpdateListeners) {
                INMEAUpdate nmeaUpdate = w.get();
                if (nmeaUpdate != null) {
                    nmeaUpdate.onNMEAChanged(nmeaData, NmeaType.Ptl);       // Update via PTL
                }
            }
        }
        DataProvider dataProvider = DataProvider.Companion.getDataProvider();
        if (dataProvider != null) {
            dataProvider.setNmeaString(ptl);
        }
    }

    @Override
    public void onNMEAReceived(QSZString qsz) {
        // QSZ, like RBX below, reaches only the union and the update listeners.
        nmeaData.setQsz(qsz);
        nmeaData.setGotQSZ(System.currentTimeMillis());
        synchronized (m_UpdateListeners) {
            for (WeakReference<INMEAUpdate> w : m_UpdateListeners) {
                INMEAUpdate nmeaUpdate = w.get();
                if (nmeaUpdate != null) {
                    nmeaUpdate.onNMEAChanged(nmeaData, NmeaType.Qsz);       // Update via QSZ
                }
            }
        }
    }

    @Override
    public void onNMEAReceived(RBXString rbx) {
        nmeaData.setRbx(rbx);
        nmeaData.setGotRBX(System.currentTimeMillis());
        synchronized (m_UpdateListeners) {
            for (WeakReference<INMEAUpdate> w : m_UpdateListeners) {
                INMEAUpdate nmeaUpdate = w.get();
                if (nmeaUpdate != null) {
                    nmeaUpdate.onNMEAChanged(nmeaData, NmeaType.Rbx);       // Update via RBX
                }
            }
        }
    }

    @Override
    public void onNMEAReceived(PPMString ppm) {
        nmeaData.setPpm(ppm);
        nmeaData.setGotPPM(System.currentTimeMillis());
        synchronized (m_UpdateListeners) {
            for (WeakReference<INMEAUpdate> w : m_UpdateListeners) {
                INMEAUpdate nmeaUpdate = w.get();
                if (nmeaUpdate != null) {
                    // PPM data is announced as NmeaType.PmS4, so a listener filtering on the type
                    // must test for PmS4 to catch it.
                    nmeaUpdate.onNMEAChanged(nmeaData, NmeaType.PmS4);       // Update via PPM
                }
            }
        }
        DataProvider dataProvider = DataProvider.Companion.getDataProvider();
        if (dataProvider != null) {
            dataProvider.setNmeaString(ppm);
        }
    }

    @Override
    public void onGSVComplete(GSVString gsv) {
        // Same store, stamp and notify handling as the sentence callbacks, without forwarding to
        // the DataProvider.
        nmeaData.setGsv(gsv);
        nmeaData.setGotGSV(System.currentTimeMillis());
        synchronized (m_UpdateListeners) {
            for (WeakReference<INMEAUpdate> w : m_UpdateListeners) {
                INMEAUpdate nmeaUpdate = w.get();
                if (nmeaUpdate != null) {
                    nmeaUpdate.onNMEAChanged(nmeaData, NmeaType.Gsv);       // Update via GSV
                }
            }
        }
    }

    @Override
    public void onNMEAStringsMissing(@NonNull Map<NmeaType, Integer> missingNmea) {
        // The client's map is handed to every listener as the same object, so a listener that
        // changes it affects the listeners called after it.
        synchronized (m_UpdateListeners) {
            for (WeakReference<INMEAUpdate> w : m_UpdateListeners) {
                INMEAUpdate nmeaUpdate = w.get();
                if (nmeaUpdate != null) {
                    nmeaUpdate.onNMEAMissing(missingNmea);
                }
            }
        }
    }

    // Forwarded TX-data is not handled here
    @Override
    public void onDevCmdForwardData(@NonNull DeviceEnums.Source devSource, @NonNull byte[] sendData) {
    }

    @Override
    public void onDevCmdBoardDetected(DevCommand cmd) {
        // Command callbacks keep no state here; each is forwarded unchanged to every live listener
        // in registration order.
        synchronized (m_DevCmdListeners) {
            for (WeakReference<IDevCmdStatus> w : m_DevCmdListeners) {
                IDevCmdStatus cmdStatus = w.get();
                if (cmdStatus != null) {
                    cmdStatus.onDevCmdBoardDetected(cmd);
                }
            }
        }
    }

    @Override
    public void onDevCmdSent(DevCommand cmd, int resendCount) {
        synchronized (m_DevCmdListeners) {
            for (WeakReference<IDevCmdStatus> w : m_DevCmdListeners) {
                IDevCmdStatus cmdStatus = w.get();
                if (cmdStatus != null) {
                    // resendCount is passed through exactly as the client reports it.
                    cmdStatus.onDevCmdSent(cmd, resendCount);
                }
            }
        }
    }

    @Override
    public void onDevCmdReceivedAck(DevCommand cmd) {
        synchronized (m_DevCmdListeners) {
            for (WeakReference<IDevCmdStatus> w : m_DevCmdListeners) {
                IDevCmdStatus cmdStatus = w.get();
                if (cmdStatus != null) {
                    cmdStatus.onDevCmdReceivedAck(cmd);
                }
            }
        }
    }

    @Override
    public void onDevCmdReceivedNak(DevCommand cmd) {
        synchronized (m_DevCmdListeners) {
            for (WeakReference<IDevCmdStatus> w : m_DevCmdListeners) {
                IDevCmdStatus cmdStatus = w.get();
                if (cmdStatus != null) {
                    cmdStatus.onDevCmdReceivedNak(cmd);
                }
            }
        }
    }

    @Override
    public void onRawLineReceived(@NonNull DeviceEnums.Source devSource, @NonNull String rawLine, boolean isTxCommand) {
        synchronized (m_RawDataList) {
            // Once the buffer holds more than 300 lines, only the newest 50 are kept before the
            // new line is added. Example: at 301 lines, entries 251 to 300 are copied, the list is
            // cleared and refilled, and after adding the new line it holds 51.
            if (m_RawDataList.size() > 300) {
                // The sublist is copied into a new list because it is a view backed by
                // m_RawDataList and would be emptied by the clear that follows.
                List<String> temp = new ArrayList<>(m_RawDataList.subList(m_RawDataList.size()-50, m_RawDataList.size()));
                m_RawDataList.clear();
                m_RawDataList.addAll(temp);
            }
            m_RawDataList.add(rawLine);
        }
    }

    /**
     * Moves all buffered lines into outList in arrival order and empties the buffer in one locked
     * step, so a line arriving in between is neither lost nor delivered twice. outList is cleared
     * even when the buffer is empty; the result is true only if lines were moved.
     */
    public final boolean popRawDataList(@NonNull Collection<String> outList) {
        boolean result = false;
        synchronized (m_RawDataList) {
            outList.clear();
            if (!m_RawDataList.isEmpty()) {
                result = true;
                outList.addAll(m_RawDataList);
                m_RawDataList.clear();
            }
        }
        return result;
    }

    //-----------------------------------------------------------------------------------------------------------
    // Callbacks for RTCM from NMEA-IPC-Client
    //-----------------------------------------------------------------------------------------------------------
    @Override
    public void onRTCMInputOpened() {
        // RTCM status goes to Online on open, back to Offline on failure or close, and to HasRTCM
        // once messages are parsed or raw data arrives; in each case it is set before the monitors
        // run.
        rtcmStatus = RTCMStatus.Online;
        synchronized (m_RTCMisteners) {
            for (WeakReference<IRTCMMonitor> w : m_RTCMisteners) {
                IRTCMMonitor monitor = w.get();
                if (monitor != null) {
                    monitor.onRTCMInputOpened();
                }
            }
        }
    }

    @Override
    public void onRTCMInputFailed(@NonNull String error) {
        rtcmStatus = RTCMStatus.Offline;
        synchronized (m_RTCMisteners) {
            for (WeakReference<IRTCMMonitor> w : m_RTCMisteners) {
                IRTCMMonitor monitor = w.get();
                if (monitor != null) {
                    monitor.onRTCMInputFailed(error);
                }
            }
        }
    }

    @Override
    public void onRTCMInputClosed() {
        rtcmStatus = RTCMStatus.Offline;
        synchronized (m_RTCMisteners) {
            for (WeakReference<IRTCMMonitor> w : m_RTCMisteners) {
                IRTCMMonitor monitor = w.get();
                if (monitor != null) {
                    monitor.onRTCMInputClosed();
                }
            }
        }
    }

    @Override
    public void onRTCMDataMsgsParsed(@NonNull short[] detectedMsgIds, byte detectedMSM7Bitmask) {
        // Parsing alone marks HasRTCM, whether or not any raw block has been routed.
        rtcmStatus = RTCMStatus.HasRTCM;
        synchronized (m_RTCMisteners) {
            for (WeakReference<IRTCMMonitor> w : m_RTCMisteners) {
                IRTCMMonitor monitor = w.get();
                if (monitor != null) {
                    monitor.onRTCMDataMsgsParsed(detectedMsgIds, detectedMSM7Bitmask);
                }
            }
        }
    }

    @Override
    public void onRTCMRawDataReceived(@NonNull byte[] dataBlock) {
        // Route RTCM to BLE or Bluetooth-Classic
        if (m_RouteRTCMtoBLE != null) {         //--- Route RTCM to BLE-Channel
            if (m_RouteRTCMtoBLE != null) {
                m_RouteRTCMtoBLE.writeRawData(dataBlock);
            }
        }
        else if (m_RouteRTCMtoBTC != null) {    //--- Route RTCM to Bluetooth-Classic
            if (m_RouteRTCMtoBTC != null) {
                m_RouteRTCMtoBTC.writeRawData(dataBlock);
            }
        }

        // Update RTCM status and notify monitors
        rtcmStatus = RTCMStatus.HasRTCM;
        // Status becomes HasRTCM even when no route is set, since it reflects received data rather
        // than forwarding.
        synchronized (m_RTCMisteners) {
            for (WeakReference<IRTCMMonitor> w : m_RTCMisteners) {
                IRTCMMonitor monitor = w.get();
                if (monitor != null) {
                    monitor.onRTCMRawDataReceived();
                }
            }
        }
    }

    @Override
    public void onRTCMRefSystemChanged() {
        // The reference system is fetched from the client once per live monitor rather than passed
        // in, so each monitor gets the client's value at its turn.
        synchronized (m_RTCMisteners) {
            for (WeakReference<IRTCMMonitor> w : m_RTCMisteners) {
                IRTCMMonitor monitor = w.get();
                if (monitor != null) {
                    monitor.onRTCMRefSystemChanged(getRtcmRefSystem());
                }
            }
        }
    }


    //===========================================================================================================
    // Methods of this info-model
    //===========================================================================================================
    // Register for general NMEA-status
    public final boolean registerStatusListener(@NonNull INMEAStatus listener) {
        // Each register method works the same way: compare referents by identity under the list
        // lock, log an error and return false if the listener is already present, otherwise append
        // a new weak reference and return true. A collected entry yields null and so never matches
        // a listener.
        boolean result = false;
        synchronized (m_StatusListeners) {
            int size = m_StatusListeners.size();
            for (int i=0; i<size; i++) {
                if (m_StatusListeners.get(i).get() == listener) {
                    Logger.INSTANCE.e("Listener " + listener + " already registered");
                    return result;
                }
            }
            m_StatusListeners.add(new WeakReference<>(listener));
            Logger.INSTANCE.v("ADDNEW Status-Listeners: " + m_StatusListeners.size()
                    + " > " + listener
            );
            result = true;
        }
        return result;
    }

    public final boolean unregisterStatusListener(@NonNull INMEAStatus listener) {
        // Removes only the first entry whose referent is this listener and clears that weak
        // reference; returns false if no entry matches.
        boolean result = false;
        synchronized (m_StatusListeners) {
            int size = m_StatusListeners.size();
            for (int i=0; i<size; i++) {
                if (m_StatusListeners.get(i).get() == listener) {
                    WeakReference<INMEAStatus> ref = m_StatusListeners.remove(i);
                    ref.clear();
                    Logger.INSTANCE.v("REMOVE Status-Listeners: " + m_StatusListeners.size()
                            + " > " + listener
                    );
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    // Register for NMEA-data updates
    public final boolean registerUpdateListener(@NonNull INMEAUpdate listener) {
        // Same duplicate check and weak registration as for status listeners, applied to the
        // update list.
        boolean result = false;
        synchronized (m_UpdateListeners) {
            int size = m_UpdateListeners.size();
            for (int i=0; i<size; i++) {
                if (m_UpdateListeners.get(i).get() == listener) {
                    Logger.INSTANCE.e("Listener " + listener + " already registered");
                    return result;
                }
            }
            m_UpdateListeners.add(new WeakReference<>(listener));
            Logger.INSTANCE.v("ADDNEW Update-Listeners: " + m_UpdateListeners.size()
                    + " > " + listener
            );
            result = true;
        }
        return result;
    }

    public final boolean unregisterUpdateListener(@NonNull INMEAUpdate listener) {
        // Same removal rule as unregisterStatusListener, for update listeners.
        boolean result = false;
        synchronized (m_UpdateListeners) {
            int size = m_UpdateListeners.size();
            for (int i=0; i<size; i++) {
                if (m_UpdateListeners.get(i).get() == listener) {
                    WeakReference<INMEAUpdate> ref = m_UpdateListeners.remove(i);
                    ref.clear();
                    Logger.INSTANCE.v("REMOVE Update-Listeners: " + m_UpdateListeners.size()
                            + " > " + listener
                    );
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public final boolean registerCommandListener(@NonNull IDevCmdStatus listener) {
        // Same duplicate check and weak registration, for command listeners.
        boolean result = false;
        synchronized (m_DevCmdListeners) {
            int size = m_DevCmdListeners.size();
            for (int i=0; i<size; i++) {
                if (m_DevCmdListeners.get(i).get() == listener) {
                    Logger.INSTANCE.e("Listener " + listener + " already registered");
                    return result;
                }
            }
            m_DevCmdListeners.add(new WeakReference<>(listener));
            Logger.INSTANCE.v("ADDNEW DevCommand-Listeners: " + m_DevCmdListeners.size()
                    + " > " + listener
            );
            result = true;
        }
        return result;
    }

    public final boolean unregisterCommandListener(@NonNull IDevCmdStatus listener) {
        // Same removal rule, for command listeners.
        boolean result = false;
        synchronized (m_DevCmdListeners) {
            int size = m_DevCmdListeners.size();
            for (int i=0; i<size; i++) {
                if (m_DevCmdListeners.get(i).get() == listener) {
                    WeakReference<IDevCmdStatus> ref = m_DevCmdListeners.remove(i);
                    ref.clear();
                    Logger.INSTANCE.v("REMOVE DevCommand-Listeners: " + m_DevCmdListeners.size()
                            + " > " + listener
                    );
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    // Register for RTCM-data-monitor
    public final boolean registerRTCMMonitor(@NonNull IRTCMMonitor listener) {
        // RTCM monitor registration logs only the resulting list size, not the listener.
        boolean result = false;
        synchronized (m_RTCMisteners) {
            int size = m_RTCMisteners.size();
            for (int i=0; i<size; i++) {
                if (m_RTCMisteners.get(i).get() == listener) {
                    Logger.INSTANCE.e("Listener " + listener + " already registered");
                    return result;
                }
            }
            m_RTCMisteners.add(new WeakReference<>(listener));
            Logger.INSTANCE.v("RTCM-Listeners: " + m_RTCMisteners.size());
            result = true;
        }
        return result;
    }

    public final boolean unregisterRTCMMonitor(@NonNull IRTCMMonitor listener) {
        // Same removal rule, for RTCM monitors.
        boolean result = false;
        synchronized (m_RTCMisteners) {
            int size = m_RTCMisteners.size();
            for (int i=0; i<size; i++) {
                if (m_RTCMisteners.get(i).get() == listener) {
                    WeakReference<IRTCMMonitor> ref = m_RTCMisteners.remove(i);
                    ref.clear();
                    Logger.INSTANCE.v("RTCM-Listeners: " + m_RTCMisteners.size());
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    // Start/Stop model
    public final void startClient(short port) {
        // Guarded by m_IsInitialized so repeated calls are ignored until stopClient; a new client
        // is created on each start and connects to localhost on the given port.
        if (!m_IsInitialized) {
            Logger.INSTANCE.d("Init IPC NMEA-Client");
            m_IsInitialized = true;
            m_NmeaClient = new IpcNMEAClient();
            m_NmeaClient.startClient("localhost", port);

            // On startup EXCLUDE settings not of interest here
            m_NmeaClient.setNotificiations(IpcEnums.Group.NMEA, 4294967279L);
            // Each call sets the notification mask for one group; RawData starts with the same
            // mask that notifyOnRawDataChanged(true) restores.
            m_NmeaClient.setNotificiations(IpcEnums.Group.Status, 4294967295L);
            m_NmeaClient.setNotificiations(IpcEnums.Group.Command, 4294967295L);
            m_NmeaClient.setNotificiations(IpcEnums.Group.RTCM, 4294967295L);
            m_NmeaClient.setNotificiations(IpcEnums.Group.Command, 4294967295L);
            m_NmeaClient.setNotificiations(IpcEnums.Group.RawData, 128L);

            // This object becomes the target of all five callback kinds; the listener lists are
            // not touched here, so registrations made before start stay in place.
            m_NmeaClient.setStatusListener(this);
            m_NmeaClient.setNmeaListener(this);
            m_NmeaClient.setRawDataListener(this);
            m_NmeaClient.setDevCmdListener(this);
            m_NmeaClient.setRtcmListener(this);
        }
    }

    public final void stopClient() {
        if (m_IsInitialized) {
            Logger.INSTANCE.d("Stop IPC NMEA-Client");
            // After the client stops, every registration is dropped, so listeners must register
            // again after the next startClient; stored NMEA data, device source and RTCM routes
            // are left unchanged.
            m_NmeaClient.stopClient();
            m_StatusListeners.clear();
            m_UpdateListeners.clear();
            m_RTCMisteners.clear();
            m_DevCmdListeners.clear();
            // Status is forced to Offline without notifying anyone, since the monitor list was
            // just cleared.
            rtcmStatus = RTCMStatus.Offline;
            m_IsInitialized = false;
        }
    }

    // Set routing configuration
    public final void routeRTCMtoBLE(BtBleConnection btConn) {
        // Setting one route clears the other, so RTCM goes to at most one connection; passing null
        // here turns routing off just like stopRTCMRouting.
        m_RouteRTCMtoBLE = btConn;
        m_RouteRTCMtoBTC = null;
    }

    public final void routeRTCMtoBTC(BtDevConnection btConn) {
        // Mirror of routeRTCMtoBLE: Bluetooth Classic becomes the only target.
        m_RouteRTCMtoBTC = btConn;
        m_RouteRTCMtoBLE = null;
    }

    public final void stopRTCMRouting() {
        // With both routes null, raw RTCM blocks are still counted into the status and announced
        // to monitors but go nowhere.
        m_RouteRTCMtoBTC = null;
        m_RouteRTCMtoBLE = null;
    }


}
