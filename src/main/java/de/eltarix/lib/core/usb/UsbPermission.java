package de.eltarix.lib.core.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import de.eltarix.lib.tracelog.Logger;

import kotlin.jvm.internal.Intrinsics;

//==============================================================================================
//
// "Usb Permission Handling"
//
//==============================================================================================

public final class UsbPermission {
   private UsbPermissionHandler m_PermHandler;          // Receive-handler which informs when the "broadcast" (shown dialog) has send "allow access" to the user.
   private IUsbPermission m_GrantedCB;                  // External callback interface to give the result of the broadcast message back to the caller

   private static final String USB_PERMKEY = "de.eltarix.lib.core6.2.7.3.USB_PERMISSION";

   public static final Companion Companion = new Companion();

   //==============================================================================================
   // Access to USB device
   //==============================================================================================

   @SuppressLint("UnspecifiedRegisterReceiverFlag")
   public final void requestPermission(Context appCtx, UsbManager usbMgr, UsbDevice usbDevice, IUsbPermission grantedCB) {
      Intrinsics.checkNotNullParameter(appCtx, "appCtx");
      Intrinsics.checkNotNullParameter(usbMgr, "usbMgr");
      Intrinsics.checkNotNullParameter(usbDevice, "usbDevice");
      Intrinsics.checkNotNullParameter(grantedCB, "grantedCB");

      Logger.INSTANCE.d("Query permission: " + usbDevice.getDeviceName());
      
      // Each call replaces the callback and the handler, and unregisters a handler that is still
      // registered. The handler unregisters itself after the first matching broadcast.
      if (m_PermHandler != null) {
         try {
            appCtx.unregisterReceiver(m_PermHandler);
         }
         catch (java.lang.Exception ex) {
            Logger.INSTANCE.ex(ex);
         }
      }
      m_GrantedCB = grantedCB;
      m_PermHandler = new UsbPermissionHandler();     // (We need a new handler to get informed when the USB device has got the permission)
      IntentFilter filter = new IntentFilter(USB_PERMKEY);

      // From API 34 on, apps targeting that level must register runtime receivers with an explicit
      // export flag, so that path uses a separate registration call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
         appCtx.registerReceiver(m_PermHandler, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         appCtx.registerReceiver(m_PermHandler, filter);
      }
      // The broadcast's action equals the filter's action, so the system's answer reaches
      // m_PermHandler. The PendingIntent is mutable, so that the system can add its answer (the
      // device and permission extras), and explicit, as API 34 requires of a mutable one.
      usbMgr.requestPermission(usbDevice, PendingIntent.getBroadcast(appCtx, 0,
            new Intent(USB_PERMKEY).setPackage(appCtx.getPackageName()), PendingIntent.FLAG_MUTABLE));
   }

   //==============================================================================================
   // Handler Sub-Class for grant-receiver
   //==============================================================================================

   public final class UsbPermissionHandler extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // A null intent or any other action is ignored, and the receiver stays registered.
         if (USB_PERMKEY.equals(intent != null ? intent.getAction() : null)) {
            // The untyped getParcelableExtra is deprecated from API 33, hence the version split.
            // "device" and "permission" are the UsbManager extra keys.
            UsbDevice usbDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra("device", UsbDevice.class)
                                                                                : (UsbDevice) intent.getParcelableExtra("device");

            // Without a device extra no callback is made, but the receiver is still unregistered
            // below.
            if (usbDevice != null) {
               if (intent.getBooleanExtra("permission", false)) {
                  Logger.INSTANCE.d("USB permission granted");
                  IUsbPermission cb = m_GrantedCB;
                  if (cb != null) {
                     cb.onUsbAccessGranted(usbDevice, true);
                  }
               } else {
                  Logger.INSTANCE.e("USB permission *not* granted");
                  IUsbPermission cb = m_GrantedCB;
                  if (cb != null) {
                     cb.onUsbAccessGranted(usbDevice, false);
                  }
               }
            }

            // unregisterReceiver throws if the receiver is no longer registered. Such an exception
            // is only logged, and the fields are cleared either way, so a later requestPermission
            // starts from a clean state.
            try {
               if (context != null) {
                  context.unregisterReceiver(this);
               }
            }
            catch (java.lang.Exception ex) {
               Logger.INSTANCE.ex(ex);
            }
            finally {
               m_GrantedCB = null;
               m_PermHandler = null;
            }
         }
      }
   }

   //==============================================================================================
   // Interface
   //==============================================================================================

   public interface IUsbPermission {
      void onUsbAccessGranted(UsbDevice usbDevice, boolean permGranted);
   }

   //==============================================================================================
   // Class Companion
   //==============================================================================================

   public static final class Companion {
      private Companion() {
      }

   }
}
