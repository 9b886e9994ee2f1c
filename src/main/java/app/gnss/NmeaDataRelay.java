package app.gnss;

import androidx.annotation.NonNull;

import de.eltarix.lib.core.enums.DeviceEnums;
import de.eltarix.lib.core.nmea.NMEAModel;
import de.eltarix.ppmcommander.main.MainSvc;

/**
 * NMEA model that forwards device command data to the main service
 * for Bluetooth sources.
 */
public final class NmeaDataRelay extends NMEAModel {

   @Override
   public void onDevCmdForwardData(@NonNull DeviceEnums.Source devSource, @NonNull byte[] sendData) {
      MainSvc svc = null;
      switch (devSource) {
         case BtClassic:
         case BtLowEnergy:
            // Forward raw data to the main service.
            svc = AppModels.getAppModel().getMainService();
            if (svc != null)
               svc.writeRawData(sendData);
            break;
         default:
            // other sources: nothing to forward
            break;
      }
   }

}
