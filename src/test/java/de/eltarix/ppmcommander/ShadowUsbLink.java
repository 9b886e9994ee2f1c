package de.eltarix.ppmcommander;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The descriptor of an opened USB device, installed for all tests in robolectric.properties. On a
 * device UsbDeviceConnection.getFileDescriptor() is native; Robolectric gives 0, which the native
 * reader would read as the JVM's stdin. Here it is the descriptor a test set (the device's serial
 * line), else -1.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbLink extends ShadowUsbDeviceConnection {
	public static volatile int fd = -1;

	@Implementation
	protected int getFileDescriptor() {
		return fd;
	}
}
