/*
 * Reacts to GATT events from a BLE connection on behalf of the main service. A disconnect and a
 * reconnect request both restart the BLE reader through the service. A failed GATT with a known
 * device is reopened, with this same handler as callback, until the reported retry count reaches
 * 5. From then on the service's connection is closed instead.
 */
package app.gnss;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.eltarix.lib.core.bt.BtBleConnection;
import de.eltarix.lib.core.bt.BtConnection;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.main.MainSvc;

import kotlin.jvm.internal.Intrinsics;

public final class BleGattHandler implements BtBleConnection.IBleGattCallback {

   public final MainSvc service;

   public BleGattHandler(@NonNull MainSvc svc) {
      service = svc;
   }

   @Override
   public void onBleDeviceIsReady() {
        Logger.INSTANCE.d("BLE device is ready");
     }

   @Override
   public void onBleGattDisconnected() {
      Logger.INSTANCE.d("BLE disconnected - re-scan");
      service.startBleReader();
   }

   @Override
   public void onBleGattDoReconnect() {
      Logger.INSTANCE.d("BLE device error - reconnect");
      service.startBleReader();
   }

   @Override
   public void onBleGattFailed(@NonNull BtConnection.State btState,
                               int gattError,
                               int retryCount,
                               @Nullable BluetoothDevice foundDevice)
   {
      // When no device was found, the failure is only logged and nothing is reopened or closed.
      Logger.INSTANCE.d("btState=" + btState +
              "  gattError=" + gattError + "  retry=" + retryCount);
      if (foundDevice != null) {
         // Retry counts 0 to 4 reopen the GATT, and a count of 5 or more closes the connection.
         // The count comes from the caller, not from this class.
         if (retryCount < 5) {
            Logger.INSTANCE.d("GATT failed - reopen");
            final BtBleConnection bleConnection = service.bleConnection;
            if (bleConnection != null) {
               Context baseContext = service.getBaseContext();
               Intrinsics.checkNotNullExpressionValue(baseContext, "getBaseContext(...)");
               // This handler is passed as the callback for the reopened GATT, so the same retry
               // rule applies to it.
               bleConnection.openGatt(baseContext, foundDevice, this);
            }
         }
         else {
            Logger.INSTANCE.e("GATT failed too often - close");
            final BtBleConnection bleConnection = service.bleConnection;
            if (bleConnection != null) {
               bleConnection.close();
            }
         }
      }
   }

}
