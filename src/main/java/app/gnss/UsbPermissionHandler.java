package app.gnss;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

import app.dialog.UsbPermissionAction;

import de.eltarix.lib.core.usb.UsbPermission;
import de.eltarix.lib.tracelog.Logger;

import kotlin.jvm.functions.Function2;

/**
 * Passes the result of a USB permission request on to the given action.
 */
public final class UsbPermissionHandler implements UsbPermission.IUsbPermission {

  @NonNull
  public final Function2 state;

  public UsbPermissionHandler(@NonNull UsbPermissionAction elig) {
    // The action is held as its Function2 type and called by onUsbAccessGranted.
    state = elig;
  }

  /**
   * Called when access to the USB device was granted or refused.
   * @param usbDevice the USB device
   * @param granted whether access was granted
   */
  @Override
  public void onUsbAccessGranted(@NonNull UsbDevice usbDevice, boolean granted) {
    Logger.INSTANCE.d("USB granted: " + granted + " " + usbDevice);

    // Refusals are forwarded too, with granted false, so the action must handle both outcomes.
    state.invoke(usbDevice, granted);
  }

}
