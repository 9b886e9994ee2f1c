package app.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.dialog.GnssActivity;
import app.prefs.InputSource;

import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.main.MainSvc;

/**
 * USB attach/detach events while a GnssActivity is created. An attached device is opened (after
 * the permission request) when USB is the configured input; detaching the open device closes the
 * input.
 */
public final class UsbAttachReceiver extends BroadcastReceiver {
    public final int kind;
    public final GnssActivity activity;

    public UsbAttachReceiver(GnssActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        Logger.INSTANCE.d("USB: " + action + " " + (null != device ? device.getDeviceName() : null));
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // startGnss opens the device, or asks for the permission (startSource) and opens it on
            // the grant.
            if (InputSource.DeviceUSB == activity.getController().inputSources.connectionType)
                activity.startGnss();
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            MainSvc svc = activity.getController().getMainService();
            if (null != svc && InputSource.DeviceUSB == svc.getActiveSource()
                    && null != device && device.getVendorId() == svc.usbMode.getVendorId())
                svc.shutdownDevices();
        }
    }
}
