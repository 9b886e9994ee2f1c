package de.eltarix.ppmcommander;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Keeps the PendingIntent an app hands to UsbManager.requestPermission, through which a test gives
 * the system's answer as Android does (Robolectric's UsbManager drops it). Installed for all tests
 * in robolectric.properties.
 */
@Implements(UsbManager.class)
public class ShadowUsbPermissionRequest extends ShadowUsbManager {
	public static volatile PendingIntent answer;

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		answer = pi;
	}
}
