/*
 * Handles BLE scan results for the main service. A found device whose address equals the stored
 * paired address starts the NMEA server's low-energy reader for the PPMGNSS vendor. A GATT
 * connection to that device is then opened, with the service's event handler as callback. Any
 * other device is only logged, lost devices are only logged, and a scan failure restarts the BLE
 * reader.
 */
package app.gnss;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import androidx.annotation.NonNull;

import de.eltarix.lib.core.bt.BtBleConnection;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.main.MainSvc;

import kotlin.jvm.internal.Intrinsics;

public final class BleScanHandler implements BtBleConnection.IBleScanCallback {

   public final MainSvc service;

   public BleScanHandler(@NonNull MainSvc svc) {
      service = svc;
   }

   @Override
   public void onBleDeviceFound(@NonNull ScanResult result) {
      BluetoothDevice bluetoothDevice = result.getDevice();
      String deviceName = bluetoothDevice.getName();
      Logger.INSTANCE.d("Found: " + bluetoothDevice.getAddress() + "  Name: " +
              (deviceName == null ? "null" : deviceName) + " ");

      // Intrinsics.areEqual compares with equals, so the address match is exact and
      // case-sensitive, and a null stored address never matches a device's address.
      if (Intrinsics.areEqual(result.getDevice().getAddress(), service.appState.inputSources.btlePairedAddr))
      {
         // The reader is started even when bleConnection is null; in that case no GATT is opened.
         service.nmeaServer.startBtLowEnergyReader(BtBleConnection.GnssVendor.PPMGNSS);
         final BtBleConnection bleConnection = service.bleConnection;
         if (bleConnection != null) {
            Context baseContext = service.getBaseContext();
            Intrinsics.checkNotNullExpressionValue(baseContext, "getBaseContext(...)");
            BluetoothDevice resultDevice = result.getDevice();
            Intrinsics.checkNotNullExpressionValue(resultDevice, "getDevice(...)");
            bleConnection.openGatt(baseContext, resultDevice, service.eventHandler);
         }
      }
      else {
         // The log shows the stored paired address, not the address that was found.
         Logger.INSTANCE.d(
            "Unknown MAC address: " + service.appState.inputSources.btlePairedAddr);
      }
   }

   @Override
   public void onBleDeviceLost(@NonNull ScanResult result) {
      BluetoothDevice bluetoothDevice = result.getDevice();
      String deviceName = bluetoothDevice.getName();
      Logger.INSTANCE.d("Lost: " + bluetoothDevice.getAddress() + "  Name: " + (deviceName == null ? "null" : deviceName) + " ");
   }

   @Override
   public boolean onBleScanFailed(int errorCode) {
      // The error code is only logged, and true is returned after every restart.
      Logger.INSTANCE.e("BLE scan restart: error=" + errorCode);
      service.startBleReader();
      return true;
   }

}
