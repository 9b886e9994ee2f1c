/*
 * Builds tables once, at class load, that turn an enum ordinal into a small case number starting
 * at 1. Constants that are not listed keep 0.
 */
package app.dialog;

import de.eltarix.lib.core.bt.BtConnection;

import device.DeviceType;

import link.LinkType;

// Ordinal lookup tables for switches over the connection related enums
public abstract class ConnectionStateMap {
    public static final int[] btStateMap;

    static {
        int[] deviceTypeMap = new int[DeviceType.values().length];
        // Each write sits in its own try, so a NoSuchFieldError for an enum constant absent at run
        // time skips only that entry and class loading still succeeds.
        try {
            deviceTypeMap[5] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            DeviceType unknownType = DeviceType.Unknown;
            deviceTypeMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        int[] linkTypeMap = new int[LinkType.values().length];
        try {
            linkTypeMap[5] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            LinkType unknownLink = LinkType.Unknown;
            linkTypeMap[4] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            LinkType unknownLink = LinkType.Unknown;
            linkTypeMap[3] = 3;
        } catch (NoSuchFieldError e) {}
        // Indexed by ordinal: NotAvailable gives 1, NotEnabled 2, Ok 3, and any other state 0.
        int[] stateMap = new int[BtConnection.State.values().length];
        try {
            stateMap[BtConnection.State.NotAvailable.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            stateMap[BtConnection.State.NotEnabled.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            stateMap[BtConnection.State.Ok.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        btStateMap = stateMap;
    }
}
