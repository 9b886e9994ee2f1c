/*
 * Connects a native IPC client to Java listener objects. The constructor, and startClient after a
 * stop, create the native object and attach its address; startClient then connects it to a host
 * and port. The public on* methods are the event entry points: each forwards to the matching
 * listener if one is set and does nothing otherwise. Some of them also update the shared
 * DataProvider's active source or NTRIP status. setNotificiations and clearNotificiations choose
 * which event groups are enabled, and stopClient drops every listener before stopping and
 * destroying the native object.
 */
package de.eltarix.lib.core.nmea;

import de.eltarix.lib.core.enums.DeviceEnums;
import de.eltarix.lib.core.enums.IpcEnums;
import de.eltarix.lib.core.provider.DataProvider;
import de.eltarix.lib.core.trs.RefSystem;
import de.eltarix.lib.shared.jni.JniBase;
import de.eltarix.lib.tracelog.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class IpcNMEAClient extends JniBase {
    /**
     * All five listeners are optional: every callback reads them fresh and skips a null one, and
     * stopClient resets them all to null.
     */
    private IDevCmdListener devCmdListener;
    private INMEADataListener nmeaListener;
    private IRawDataListener rawDataListener;
    private IRTCMListener rtcmListener;
    private INMEAStatusListener statusListener;

    /**
     * Receives device command events; onDevCmdForwardData gets its source already mapped from the
     * native int value.
     */
    public interface IDevCmdListener {
        void onDevCmdBoardDetected(DevCommand cmd);

        void onDevCmdForwardData(DeviceEnums.Source source, byte[] sendData);

        void onDevCmdReceivedAck(DevCommand cmd);

        void onDevCmdReceivedNak(DevCommand cmd);

        void onDevCmdSent(DevCommand cmd, int retryCnt);
    }

    /**
     * The GSV overload of onNMEAReceived is not forwarded by this class, so GSV data reaches a
     * listener only through onGSVComplete.
     */
    public interface INMEADataListener {
        void onGSVComplete(GSVString gsv);

        void onNMEAReceived(GGAString gga);

        void onNMEAReceived(GSAString gsa);

        void onNMEAReceived(GSTString gst);

        void onNMEAReceived(HDTString hdt);

        void onNMEAReceived(NMEAString nmea);

        void onNMEAReceived(PPMString ppm);

        void onNMEAReceived(PTLString ptl);

        void onNMEAReceived(QSZString qsz);

        void onNMEAReceived(RBXString rbx);

        void onNMEAReceived(RMCString rmc);

        void onNMEAReceived(ZDAString zda);

        /**
         * The map holds one entry per missing type, each with the same count, built by the
         * client's onNMEAStringsMissing.
         */
        void onNMEAStringsMissing(Map<NMEAString.NmeaType, Integer> missing);
    }

    public interface INMEAStatusListener {
        void onNMEAStatusClosed(DeviceEnums.Source source);

        void onNMEAStatusOpened(DeviceEnums.Source source);

        void onRawDataBaudrates(int rawBaudrateRx, int rawBaudrateTx);

        void onRawDataMissing(int nmeaMask);
    }

    public interface IRTCMListener {
        void onRTCMDataMsgsParsed(short[] msgIDs, byte refStationId);

        void onRTCMInputClosed();

        void onRTCMInputFailed(String failureReason);

        void onRTCMInputOpened();

        void onRTCMRawDataReceived(byte[] dataBlock);

        void onRTCMRefSystemChanged();
    }

    public interface IRawDataListener {
        void onRawLineReceived(DeviceEnums.Source source, String rawLine, boolean isRMC);
    }

    /**
     * group is the native value from IpcEnums.toNativeEnum and flags is a bit mask of the
     * subscriptions to remove.
     */
    private final native boolean jniClearNotifications(long nativeAddress, int group, long flags);

    /**
     * Returns the address passed to attachJNI; startClient calls this again when the object was
     * destroyed by stopClient.
     */
    private final native long jniCreate();

    private final native NMEAString jniCreateNMEAString(long nativeAddress, String nmea);

    private final native void jniDestroy(long nativeAddress);

    /**
     * An address of zero means there is no reference system, which getRtcmRefSystem maps to null.
     */
    private final native long jniGetRTCMRefSystemAddr(long nativeAddress);

    private final native boolean jniSetNotifications(long nativeAddress, int group, long subscription);

    private final native boolean jniStartClient(long nativeAddress, String hostName, short port);

    private final native void jniStopClient(long nativeAddress);

    /**
     * The native object is created and attached at construction, so the client is attached until
     * stopClient destroys it.
     */
    public IpcNMEAClient() {
        attachJNI(jniCreate());
    }

    @Override
    public void implDestroyJNI(long nativeAddress) {
        jniDestroy(nativeAddress);
    }

    public final void setStatusListener(INMEAStatusListener listener) {
        this.statusListener = listener;
    }

    public final INMEAStatusListener getStatusListener() {
        return this.statusListener;
    }

    public final void setNmeaListener(INMEADataListener listener) {
        this.nmeaListener = listener;
    }

    public final INMEADataListener getNmeaListener() {
        return this.nmeaListener;
    }

    public final void setRawDataListener(IRawDataListener listener) {
        this.rawDataListener = listener;
    }

    public final IRawDataListener getRawDataListener() {
        return this.rawDataListener;
    }

    public final void setRtcmListener(IRTCMListener listener) {
        this.rtcmListener = listener;
    }

    public final IRTCMListener getRtcmListener() {
        return this.rtcmListener;
    }

    public final void setDevCmdListener(IDevCmdListener newListener) {
        this.devCmdListener = newListener;
    }

    public final IDevCmdListener getDevCmdListener() {
        return this.devCmdListener;
    }

    /**
     * Adds the bits in subscription for the given group. It returns false without any native call
     * while no native object is attached.
     */
    public final boolean setNotificiations(IpcEnums.Group group, long subscription) {
        Intrinsics.checkNotNullParameter(group, "group");
        Logger.INSTANCE.d("listen: " + group + " sub=0x%X", Long.valueOf(subscription));
        return isAttached() && jniSetNotifications(getNativeAddress(), IpcEnums.INSTANCE.toNativeEnum(group), subscription);
    }

    /**
     * Removes the bits in flags from the given group's subscription and returns false without a
     * native call when detached.
     */
    public final boolean clearNotificiations(IpcEnums.Group group, long flags) {
        Intrinsics.checkNotNullParameter(group, "group");
        Logger.INSTANCE.d("clear: " + group + " sub=0x%X", Long.valueOf(flags));
        return isAttached() && jniClearNotifications(getNativeAddress(), IpcEnums.INSTANCE.toNativeEnum(group), flags);
    }

    public final RefSystem getRtcmRefSystem() {
        if (!isAttached()) {
            return null;
        }
        // Each call with a non-zero address wraps it in a new RefSystem object.
        long jniGetRTCMRefSystemAddr = jniGetRTCMRefSystemAddr(getNativeAddress());
        if (jniGetRTCMRefSystemAddr != 0) {
            return new RefSystem(jniGetRTCMRefSystemAddr);
        }
        return null;
    }

    public final void onRawDataBaudrates(int rawBaudrateRx, int rawBaudrateTx) {
        INMEAStatusListener status = getStatusListener();
        if (status != null) {
            status.onRawDataBaudrates(rawBaudrateRx, rawBaudrateTx);
        }
    }

    public final void onRawDataMissing(int nmeaMask) {
        INMEAStatusListener status = getStatusListener();
        if (status != null) {
            status.onRawDataMissing(nmeaMask);
        }
    }

    /**
     * The int source is turned into a DeviceEnums.Source before the listener sees it.
     */
    public final void onNMEAStatusOpened(int intSource) {
        INMEAStatusListener l = this.statusListener;
        if (l != null) {
            l.onNMEAStatusOpened(DeviceEnums.INSTANCE.fromNativeEnum(intSource));
        }
    }

    /**
     * After the listener, if any, is told, the shared DataProvider is switched to the Offline
     * source even when no status listener is set.
     */
    public final void onNMEAStatusClosed(int intSource) {
        INMEAStatusListener l = this.statusListener;
        if (l != null) {
            l.onNMEAStatusClosed(DeviceEnums.INSTANCE.fromNativeEnum(intSource));
        }
        DataProvider.Companion companion = DataProvider.Companion;
        DataProvider provider = companion.getDataProvider();
        if (provider != null) {
            provider.setActiveSource(DeviceEnums.Source.Offline);
        }
    }

    /**
     * NTRIP status is kept in the DataProvider as two flags: (false, false) when input fails or
     * closes, (true, false) when it opens, (true, true) once raw data arrives.
     */
    public final void onRTCMInputFailed(String failureReason) {
        IRTCMListener l = this.rtcmListener;
        if (l != null) {
            l.onRTCMInputFailed(failureReason);
        }
        DataProvider.Companion companion = DataProvider.Companion;
        DataProvider provider = companion.getDataProvider();
        if (provider != null) {
            provider.setNtripStatus(false, false);
        }
    }

    /**
     * Marks NTRIP as connected but not yet receiving; the second flag becomes true only in
     * onRTCMRawDataReceived.
     */
    public final void onRTCMInputOpened() {
        IRTCMListener l = this.rtcmListener;
        if (l != null) {
            l.onRTCMInputOpened();
        }
        DataProvider.Companion companion = DataProvider.Companion;
        DataProvider provider = companion.getDataProvider();
        if (provider != null) {
            provider.setNtripStatus(true, false);
        }
    }

    public final void onRTCMInputClosed() {
        IRTCMListener l = this.rtcmListener;
        if (l != null) {
            l.onRTCMInputClosed();
        }
        DataProvider.Companion companion = DataProvider.Companion;
        DataProvider provider = companion.getDataProvider();
        if (provider != null) {
            provider.setNtripStatus(false, false);
        }
    }

    public final void onRTCMRefSystemChanged() {
        IRTCMListener l = this.rtcmListener;
        if (l != null) {
            l.onRTCMRefSystemChanged();
        }
    }

    /**
     * The null check reports the parameter under the interface's name msgIDs.
     */
    public final void onRTCMDataMsgsParsed(short[] messages, byte refStationId) {
        Intrinsics.checkNotNullParameter(messages, "msgIDs");
        IRTCMListener l = this.rtcmListener;
        if (l != null) {
            l.onRTCMDataMsgsParsed(messages, refStationId);
        }
    }

    /**
     * Each received block sets both NTRIP flags to true, whether or not an RTCM listener is set.
     */
    public final void onRTCMRawDataReceived(byte[] buffer) {
        Intrinsics.checkNotNullParameter(buffer, "dataBlock");
        IRTCMListener l = this.rtcmListener;
        if (l != null) {
            l.onRTCMRawDataReceived(buffer);
        }
        DataProvider.Companion companion = DataProvider.Companion;
        DataProvider provider = companion.getDataProvider();
        if (provider != null) {
            provider.setNtripStatus(true, true);
        }
    }

    public final void onNMEAReceived(NMEAString nmea) {
        Intrinsics.checkNotNullParameter(nmea, "nmea");
        INMEADataListener nmeaListener = getNmeaListener();
        if (nmeaListener != null) {
            nmeaListener.onNMEAReceived(nmea);
        }
    }

    public final void onNMEAReceived(GGAString gga) {
        Intrinsics.checkNotNullParameter(gga, "gga");
        INMEADataListener nmeaListener = getNmeaListener();
        if (nmeaListener != null) {
            nmeaListener.onNMEAReceived(gga);
        }
    }

    public final void onNMEAReceived(GSTString gst) {
        Intrinsics.checkNotNullParameter(gst, "gst");
        INMEADataListener nmeaListener = getNmeaListener();
        if (nmeaListener != null) {
            nmeaListener.onNMEAReceived(gst);
        }
    }

    public final void onNMEAReceived(GSAString gsa) {
        Intrinsics.checkNotNullParameter(gsa, "gsa");
        INMEADataListener nmeaListener = getNmeaListener();
        if (nmeaListener != null) {
            nmeaListener.onNMEAReceived(gsa);
        }
    }

    /**
     * Only logs message number and count, for example "GSV: 2/3"; no listener is called here.
     */
    public final void onNMEAReceived(GSVString gsv) {
        Intrinsics.checkNotNullParameter(gsv, "gsv");
        Logger.INSTANCE.v("GSV: " + gsv.getMsgNr() + "/" + gsv.getMsgCount());
    }

    public final void onNMEAReceived(RMCString rmc) {
        Intrinsics.checkNotNullParameter(rmc, "rmc");
        INMEADataListener nmeaListener = getNmeaListener();
        if (nmeaListener != null) {
            nmeaListener.onNMEAReceived(rmc);
        }
    }

    public final void onNMEAReceived(ZDAString zda) {
        Intrinsics.checkNotNullParameter(zda, "zda");
        INMEADataListener nmeaListener = getNmeaListener();
        if (nmeaListener != null) {
            nmeaListener.onNMEAReceived(zda);
        }
    }

    public final void onNMEAReceived(PTLString ptl) {
        Intrinsics.checkNotNullParameter(ptl, "ptl");
        INMEADataListener nmeaListener = getNmeaListener();
        if (nmeaListener != null) {
            nmeaListener.onNMEAReceived(ptl);
        }
    }

    public final void onNMEAReceived(QSZString qsz) {
        Intrinsics.checkNotNullParameter(qsz, "qsz");
        INMEADataListener nmeaListener = getNmeaListener();
        if (nmeaListener != null) {
            nmeaListener.onNMEAReceived(qsz);
        }
    }

    public final void onNMEAReceived(RBXString rbx) {
        Intrinsics.checkNotNullParameter(rbx, "rbx");
        INMEADataListener nmeaListener = getNmeaListener();
        if (nmeaListener != null) {
            nmeaListener.onNMEAReceived(rbx);
        }
    }

    public final void onNMEAReceived(HDTString hdt) {
        Intrinsics.checkNotNullParameter(hdt, "hdt");
        INMEADataListener nmeaListener = getNmeaListener();
        if (nmeaListener != null) {
            nmeaListener.onNMEAReceived(hdt);
        }
    }

    public final void onNMEAReceived(PPMString ppm) {
        Intrinsics.checkNotNullParameter(ppm, "ppm");
        INMEADataListener nmeaListener = getNmeaListener();
        if (nmeaListener != null) {
            nmeaListener.onNMEAReceived(ppm);
        }
    }

    /**
     * Forwards the GSV data to the NMEA listener; this is the only path by which GSV data reaches
     * it.
     */
    public final void onGSVComplete(GSVString gsv) {
        Intrinsics.checkNotNullParameter(gsv, "gsv");
        INMEADataListener nmeaListener = getNmeaListener();
        if (nmeaListener != null) {
            nmeaListener.onGSVComplete(gsv);
        }
    }

    /**
     * Only these six types are checked, in this order, and every type whose bit is set in nmeaMask
     * gets the same lastMsgs value. For example, a mask containing Gga and Hdt with lastMsgs 5
     * gives {Gga=5, Hdt=5}, and LinkedHashMap keeps that order. When no bit matches, an empty map
     * is still delivered.
     */
    public final void onNMEAStringsMissing(int nmeaMask, int lastMsgs) {
        Map<NMEAString.NmeaType, Integer> resultMap = new LinkedHashMap<>();
        for (NMEAString.NmeaType nmeaType : new NMEAString.NmeaType[]{NMEAString.NmeaType.Gga, NMEAString.NmeaType.Rmc, NMEAString.NmeaType.Gsa, NMEAString.NmeaType.Gst, NMEAString.NmeaType.Gsv, NMEAString.NmeaType.Hdt}) {
            if (NMEAString.Native.maskContainsType(nmeaMask, nmeaType)) {
                resultMap.put(nmeaType, Integer.valueOf(lastMsgs));
            }
        }
        INMEADataListener nmeaListener = getNmeaListener();
        if (nmeaListener != null) {
            nmeaListener.onNMEAStringsMissing(resultMap);
        }
    }

    /**
     * The native source int is mapped to a DeviceEnums.Source, and isRMC is passed through
     * unchanged.
     */
    public final void onRawLineReceived(int source, String line, boolean isRMC) {
        Intrinsics.checkNotNullParameter(line, "rawLine");
        IRawDataListener rawListener = getRawDataListener();
        if (rawListener != null) {
            rawListener.onRawLineReceived(DeviceEnums.INSTANCE.fromNativeEnum(source), line, isRMC);
        }
    }

    public final void onDevCmdReceivedAck(DevCommand cmd) {
        Intrinsics.checkNotNullParameter(cmd, "cmd");
        IDevCmdListener listener = getDevCmdListener();
        if (listener != null) {
            listener.onDevCmdReceivedAck(cmd);
        }
    }

    public final void onDevCmdReceivedNak(DevCommand cmd) {
        Intrinsics.checkNotNullParameter(cmd, "cmd");
        IDevCmdListener listener = getDevCmdListener();
        if (listener != null) {
            listener.onDevCmdReceivedNak(cmd);
        }
    }

    public final void onDevCmdSent(DevCommand cmd, int retryCnt) {
        Intrinsics.checkNotNullParameter(cmd, "cmd");
        IDevCmdListener listener = getDevCmdListener();
        if (listener != null) {
            listener.onDevCmdSent(cmd, retryCnt);
        }
    }

    public final void onDevCmdBoardDetected(DevCommand boardType) {
        Intrinsics.checkNotNullParameter(boardType, "cmd");
        IDevCmdListener listener = getDevCmdListener();
        if (listener != null) {
            listener.onDevCmdBoardDetected(boardType);
        }
    }

    /**
     * Maps the native source int before handing the raw bytes to the device command listener.
     */
    public final void onDevCmdForwardData(int intSource, byte[] data) {
        Intrinsics.checkNotNullParameter(data, "sendData");
        IDevCmdListener listener = getDevCmdListener();
        if (listener != null) {
            listener.onDevCmdForwardData(DeviceEnums.INSTANCE.fromNativeEnum(intSource), data);
        }
    }

    /**
     * Clearing the listeners first drops any callback that arrives during or after shutdown.
     * destroyJNI detaches the object, so isAttached is false afterwards and a later startClient
     * creates a new one.
     */
    public final void stopClient() {
        Logger.INSTANCE.fe();
        this.statusListener = null;
        this.nmeaListener = null;
        this.rawDataListener = null;
        this.rtcmListener = null;
        this.devCmdListener = null;
        if (isAttached()) {
            jniStopClient(getNativeAddress());
            destroyJNI();
        }
    }

    /**
     * Re-creates the native object if stopClient destroyed it, then starts the connection. The
     * result is false when no object could be attached or the native start fails.
     */
    public final boolean startClient(String ipAddrress, short port) {
        Intrinsics.checkNotNullParameter(ipAddrress, "hostName");
        Logger logger = Logger.INSTANCE;
        logger.d(ipAddrress + " :: " + ((int) port));
        boolean res = false;
        if (!isAttached()) {
            attachJNI(jniCreate());
        }
        if (isAttached()) {
            res = jniStartClient(getNativeAddress(), ipAddrress, port);
        }
        return res;
    }

    /**
     * Returns null while detached; otherwise it returns the parsed string from the native side,
     * which may be a subtype such as GGAString.
     */
    public final NMEAString createNMEA(String nmea) {
        Intrinsics.checkNotNullParameter(nmea, "nmea");
        if (isAttached()) {
            return jniCreateNMEAString(getNativeAddress(), nmea);
        }
        return null;
    }
}
