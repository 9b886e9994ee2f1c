/*
 * Each test picks one receiver input through choose(), which stores the preferences and hands the
 * main screen a RESULT_OK as if the settings page had returned, then feeds one NMEA epoch through
 * a Robolectric shadow and waits in awaitLatitude until the GGA latitude matches. host and main
 * are shared per test: launch grants the scan permission before the main activity starts, and stop
 * tears it down afterwards. The settings-page tests instead build the real settings activity with
 * sourcePage and tap its preferences and dialogs. Latitudes are written as ddmm.mmmm, so each
 * awaited value is degrees plus minutes over 60.
 */
package app.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Parcelable;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.gnss.AppModels;
import app.prefs.InputSource;
import app.prefs.PrefsTarget;
import de.eltarix.lib.core.coord.Angle;
import de.eltarix.lib.core.coord.CoordWGS84;
import de.eltarix.lib.core.nmea.GGAString;
import de.eltarix.ppmcommander.AppHost;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.ShadowUsbLink;
import de.eltarix.ppmcommander.ShadowUsbPermissionRequest;
import de.eltarix.ppmcommander.main.MainSvc;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;
import de.eltarix.ppmcommander.status.model.StatusActivity;

/**
 * The receiver inputs: each is chosen in the settings, opened by the main screen on return, and its
 * NMEA reaches the position the status pages show. The devices are Robolectric's shadows of the
 * Android services, fed by the test; TCP/IP is the receiver replacement in stubs/receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class InputSourcesTest {
	/**
	 * Owns the application and the launched main activity; host.stop() in stop() ends them after
	 * every test.
	 */
	private final AppHost host = new AppHost();
	private StatusActivity main;

	@Before
	public void launch() {
		// Granted before host.launch(), so the permission is already in place whenever the app
		// starts a BLE scan.
		shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
		main = host.launch();
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void tcpIpReceiverFeedsThePositionAndItsPortIsReportedWhenItIsGone() throws Exception {
		// The NMEA the receiver stub will send, written to the app's cache folder.
		final File nmea = new File(host.app.getCacheDir(), "receiver.nmea");
		Files.write(nmea.toPath(), epoch("4807.0380").getBytes(StandardCharsets.US_ASCII));
		// Runs the stub as a separate Java process from its single source file; its standard error
		// goes to the test's output, and its first output line carries its port.
		final Process receiver = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"stubs/receiver/NmeaReceiver.java", "0", nmea.getPath(), "200").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		final int port;
		try {
			// substring(5) drops the five-character "port " prefix, so a line "port 40123" yields
			// 40123.
			port = Integer.parseInt(new BufferedReader(new InputStreamReader(receiver.getInputStream())).readLine().substring(5));
			// The trace log is switched on so that the service's messages land in
			// ppm-commander.log, which traceLog() reads.
			choose(prefs -> prefs.putString("pref_lvw_input", "tcpip").putString("pref_obj_tcpip_hostname", "127.0.0.1")
					.putString("pref_obj_tcpip_portnr", String.valueOf(port)).putBoolean("pref_obj_trace_log", true));
			// 4807.0380 is 48° 7.0380', and 48 + 7.038 / 60 = 48.1173.
			awaitLatitude(48.1173);
			assertEquals(InputSource.TcpIp, service().getActiveSource());
			// unchanged settings keep the connection (the port, above 32767, is a negative short)
			choose(prefs -> { });
			// The log entry shows a second return with the same settings keeps the open connection
			// instead of reopening it.
			assertTrue(traceLog().contains("TCP-IP address unchanged"));
		} finally {
			// Destroyed in finally so the stub never outlives a failed assertion.
			receiver.destroy();
		}
		// Once the stub is gone, the service must notice the lost link by itself and fall back to
		// Unknown.
		AppHost.waitFor(() -> service().getActiveSource() == InputSource.Unknown);
		// A further return with unchanged settings now tries the address again, fails, and logs it
		// with the port.
		choose(prefs -> { });
		assertEquals(InputSource.Unknown, service().getActiveSource());
		assertTrue(traceLog().contains("Can't open tcp-ip address: 127.0.0.1:" + port));
	}

	@Test
	public void bluetoothSppDeviceFeedsThePosition() throws Exception {
		// bluetooth() also switches the shadow adapter on, which every Bluetooth test here needs.
		final BluetoothAdapter adapter = bluetooth();
		final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		// Bonded, so the device is one of the adapter's paired devices.
		shadowOf(adapter).setBondedDevices(Set.of(device));
		// The device has accepted the RFCOMM link before the app asks: the worker's connect wait
		// (SystemClock.sleep) takes no time under Robolectric, so a link still coming up would time out.
		final BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		socket.connect();
		choose(prefs -> prefs.putString("pref_lvw_input", "blue").putString("pref_obj_blue_paired_addr", device.getAddress()));
		// The source is active right on return, before any data has been sent.
		assertEquals(InputSource.BluetoothSPP, service().getActiveSource());

		// The feeder fills the stream the app reads from the socket; 4807.1380 gives 48 + 7.138 /
		// 60 ≈ 48.11897, within 1e-4 of 48.119.
		shadowOf(socket).getInputStreamFeeder().write(epoch("4807.1380").getBytes(StandardCharsets.US_ASCII));
		awaitLatitude(48.119);
	}

	@Test
	public void bluetoothLeDeviceFoundByTheScanFeedsThePositionThroughItsNotifications() throws Exception {
		final BluetoothAdapter adapter = bluetooth();
		final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(device).setName("PPMGNSS 1234");
		// The address stored for BLE is the one the scan below reports.
		choose(prefs -> prefs.putString("pref_lvw_input", "btle").putString("pref_obj_btle_paired_addr", device.getAddress()));

		// the scan reports the device, and the app opens its GATT
		for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
			scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
		// Idling 200 ms runs the app's handling of the scan result on the main looper, after which
		// get(0) takes the first GATT connection the app opened on the device.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		final BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// characteristic() builds each id from an 8-digit prefix and the suffix shared with the
		// service id below.
		final BluetoothGattCharacteristic notify = characteristic("569a2000", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		// The notify characteristic carries a descriptor, and allowCharacteristicNotification at
		// 275 lets the shadow accept the app's request for notifications on it.
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), 0));
		final BluetoothGattService receiver = new BluetoothGattService(UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c"), 0);
		receiver.addCharacteristic(notify);
		receiver.addCharacteristic(characteristic("569a2001", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
		// Made discoverable so the service discovery that follows the connection finds it.
		shadowOf(gatt).addDiscoverableService(receiver);
		shadowOf(gatt).allowCharacteristicNotification(notify);
		// data written before the receiver is ready cannot be sent, and does not hold back what follows
		service().writeRawData(new byte[]{1, 2, 3});
		gatt.connect();
		// Two seconds of main-looper time let connection, discovery and notification setup all
		// finish before the source is checked.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(InputSource.BluetoothLE, service().getActiveSource());

		// One notification carries a whole epoch; 4807.2380 gives 48 + 7.238 / 60 ≈ 48.12063.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, epoch("4807.2380").getBytes(StandardCharsets.US_ASCII));
		awaitLatitude(48.1206);
		service().writeRawData(new byte[]{4, 5, 6});
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// getLatestWrittenBytes holds only the last write, so this shows that data written once
		// the link is up goes out over the write characteristic.
		assertArrayEquals(new byte[]{4, 5, 6}, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void bleScanListsOnlyTheReceiversAndTheChosenOneIsStored() {
		final BluetoothAdapter adapter = bluetooth();
		final BluetoothDevice receiver = adapter.getRemoteDevice("00:11:22:33:44:77");
		shadowOf(receiver).setName("PPMGNSS 5678");
		final BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:88");
		shadowOf(headset).setName("Headset");
		// sourcePage() selects BLE so that its own page, with the scan entry, is shown.
		final PrefsActivity settings = sourcePage("btle");
		page(settings).findPreference("pref_obj_btle_scan").performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnStart).performClick();

		// Every registered scan callback gets both devices, the headset first and with the
		// stronger signal, yet only the receiver may be listed.
		for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(headset, null, -50, 0));
			scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(receiver, null, -70, 0));
		}
		ShadowLooper.idleMainLooper();
		final ListView list = dialog.findViewById(R.id.lvwScanList);
		assertEquals(1, list.getAdapter().getCount());
		// Tapping the single entry closes the dialog and stores its address in the app's input
		// settings.
		shadowOf(list).performItemClick(0);
		assertFalse(dialog.isShowing());
		assertEquals(receiver.getAddress(), AppModels.getAppModel().inputSources.btlePairedAddr);
	}

	@Test
	public void theTappedPairedDeviceIsStoredBesideANamelessOne() {
		final BluetoothAdapter adapter = bluetooth();
		final BluetoothDevice nameless = adapter.getRemoteDevice("00:11:22:33:44:01");
		shadowOf(nameless).setName("");
		final BluetoothDevice receiver = adapter.getRemoteDevice("00:11:22:33:44:02");
		shadowOf(receiver).setName("PPMGNSS-SPP 0815");
		final BluetoothDevice pole = adapter.getRemoteDevice("00:11:22:33:44:03");
		shadowOf(pole).setName("Surveyor pole");
		// A LinkedHashSet keeps the bonded order nameless, receiver, pole.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(nameless, receiver, pole)));
		final PrefsActivity settings = sourcePage("blue");
		page(settings).findPreference("pref_obj_blue_listall").performClick();
		final ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Entry 1 is the pole: the nameless device is left out, so the receiver moves to 0, and a
		// device without a receiver's name is still listed here.
		assertEquals("Surveyor pole", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(1);
		assertEquals(pole.getAddress(), AppModels.getAppModel().inputSources.bluePairedAddr);
	}

	@Test
	public void attachedUsbDeviceIsOpenedOnPermissionAndDetachingClosesIt() throws Exception {
		final UsbManager usb = (UsbManager) host.app.getSystemService(Context.USB_SERVICE);
		// USB input is chosen before any device is attached, so the app reacts to the attach
		// broadcast below.
		choose(prefs -> prefs.putString("pref_lvw_input", "usbd").putBoolean("pref_obj_usbd_10xx_gnss", true));
		// The device's serial line: a FIFO, open for reading and writing so that it never ends.
		final Path fifo = Files.createTempDirectory("usb").resolve("ttyUSB0");
		// Needs the POSIX mkfifo tool; exit code 0 means the FIFO was created.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor());
		try (RandomAccessFile line = new RandomAccessFile(fifo.toFile(), "rw")) {
			// The shadowed USB link reads from this descriptor number; it is reset to -1 in
			// finally.
			ShadowUsbLink.fd = descriptorOf(fifo);
			final UsbDevice device = ftdiDevice();
			// Added first without permission (false), so the attach broadcast leads the app to
			// request it.
			shadowOf(usb).addOrUpdateUsbDevice(device, false);
			host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
			ShadowLooper.idleMainLooper();

			// the app asks for the permission; the user grants it and the system adds its answer
			// to the app's PendingIntent
			shadowOf(usb).addOrUpdateUsbDevice(device, true);
			// answer holds the PendingIntent the app handed over with its request; sending it with
			// these extras delivers the grant as the system would.
			ShadowUsbPermissionRequest.answer.send(host.app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
					.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
			ShadowLooper.idleMainLooper();
			assertEquals(InputSource.DeviceUSB, service().getActiveSource());
			// The writer is a second handle; closing it does not end the line, since the "rw"
			// handle above still holds it open.
			try (FileOutputStream out = new FileOutputStream(fifo.toFile())) {
				out.write(epoch("4807.3380").getBytes(StandardCharsets.US_ASCII));
			}
			// 4807.3380 gives 48 + 7.338 / 60 = 48.1223.
			awaitLatitude(48.1223);

			// Removed from the manager before the broadcast, so the device is already gone when
			// the app handles the detach.
			shadowOf(usb).removeUsbDevice(device);
			host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
			ShadowLooper.idleMainLooper();
			assertEquals(InputSource.Unknown, service().getActiveSource());
		} finally {
			// Reset so no later test reads a descriptor number that is no longer this FIFO.
			ShadowUsbLink.fd = -1;
		}
	}

	@Test
	public void onBoardGpsFeedsItsNmeaIntoThePosition() {
		choose(prefs -> prefs.putString("pref_lvw_input", "igps"));
		ShadowLooper.idleMainLooper();
		assertEquals(InputSource.OnBoardGPS, service().getActiveSource());

		final LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// simulateNmeaMessage takes one sentence per call, so the epoch is split at CRLF; the
		// trailing empty piece is dropped by split, leaving the GGA and RMC lines.
		for (String sentence : epoch("4807.4380").split("\r\n"))
			shadowOf(location).simulateNmeaMessage(sentence, System.currentTimeMillis());
		// 4807.4380 gives 48 + 7.438 / 60 ≈ 48.12397.
		awaitLatitude(48.124);
	}

	/** Opens the settings from the main screen, stores the choice there and returns. */
	private void choose(Consumer<SharedPreferences.Editor> choice) {
		// The settings activity is only recorded as started for result, not built; its intent is
		// needed to send the result back.
		main.openPrefsPage(PrefsTarget.Input);
		final Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(host.app).edit();
		choice.accept(prefs);
		// commit() writes at once, so the values are stored before the main screen handles the
		// result and reads them.
		prefs.commit();
		// The main screen receives RESULT_OK as if the user had left the settings; idling
		// afterwards runs what it queued on return.
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
	}

	private static PreferenceFragmentCompat page(PrefsActivity settings) {
		// The shown preference page is the fragment held in fragContainer.
		return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragContainer);
	}

	private String traceLog() throws IOException {
		// Reads the whole trace log the app writes to its files folder.
		return new String(Files.readAllBytes(new File(host.app.getFilesDir(), "ppm-commander.log").toPath()));
	}

	private MainSvc service() {
		return AppModels.getAppModel().getMainService();
	}

	private static void awaitLatitude(double latitude) {
		AppHost.waitFor(() -> {
			// Until the first GGA is parsed there is no sentence or position, and the condition
			// stays false.
			final GGAString gga = AppModels.getAppModel().settingsStore.getNmeaData().getGga();
			final CoordWGS84 position = gga != null ? gga.getPosition() : null;
			// Angle converts the stored latitude to degrees; a match within 1e-4 degree ends the
			// wait, otherwise AppHost.waitFor keeps polling.
			return position != null && Math.abs(new Angle(position.getLatitude()).getDeg() - latitude) < 1e-4;
		});
	}

	/** The settings opened on the Input page, with the source chosen: its own page shows. */
	private PrefsActivity sourcePage(String source) {
		main.openPrefsPage(PrefsTarget.Input);
		// Built from the intent the main screen started, so the settings open on the Input page;
		// setup() takes the activity through to resumed.
		final PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		final ListPreference input = page(settings).findPreference("pref_lvw_input");
		// The app's change listener must accept the source; setValue then stores it as a user's
		// pick would, and idling lets the page switch to that source's entries.
		assertTrue(input.callChangeListener(source));
		input.setValue(source);
		ShadowLooper.idleMainLooper();
		return settings;
	}

	private BluetoothAdapter bluetooth() {
		final BluetoothAdapter adapter = ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	private static BluetoothGattCharacteristic characteristic(String prefix, int properties) {
		// For example the prefix 569a2000 gives 569a2000-b87f-490c-92cb-11ba5ea5167c.
		return new BluetoothGattCharacteristic(UUID.fromString(prefix + "-b87f-490c-92cb-11ba5ea5167c"), properties, 0);
	}

	/** An FTDI serial adapter (vendor 0x0403) with one bulk-in endpoint. */
	private static UsbDevice ftdiDevice() {
		final UsbInterface serial = new UsbInterface(0, 0, "serial", 255, 0, 0);
		serial.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, 2, 64, 0) });
		final UsbConfiguration config = new UsbConfiguration(1, "serial", 0, 50);
		config.setInterfaces(new Parcelable[] { serial });
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R", "1.0",
				new UsbConfiguration[] { config }, "A1", false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	/** The number under which this process holds the file open. */
	private static int descriptorOf(Path file) throws IOException {
		// Linux lists each open descriptor of the process under /proc/self/fd as a symbolic link
		// named by its number, pointing at the opened file.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					// A match needs the link target to be the same path as the one passed in;
					// links that vanish while listing are skipped.
					if (Files.readSymbolicLink(fd).equals(file))
						return Integer.parseInt(fd.getFileName().toString());
				} catch (IOException gone) {
					// closed meanwhile
				}
			}
		}
		// Reached when no descriptor of this process points at the file.
		throw new IOException(file + " is not open");
	}

	/** One epoch at the given latitude (ddmm.mmmm north), GGA with RTK fix and RMC. */
	private static String epoch(String latitude) {
		// Both sentences carry the same time and position, each ends with CRLF, so one epoch
		// updates the GGA and the RMC at once.
		return nmea("GPGGA,103510.00," + latitude + ",N,01131.0020,E,4,12,0.8,545.4,M,46.9,M,1.0,0001")
				+ nmea("GPRMC,103510.00,A," + latitude + ",N,01131.0020,E,0.5,54.7,150624,2.1,E,R,S");
	}

	private static String nmea(String body) {
		// The NMEA checksum is the XOR of every character between "$" and "*", written as two
		// upper-case hex digits: the body "A" gives 0x41, so "$A*41" and CRLF.
		int sum = 0;
		for (char c : body.toCharArray())
			sum ^= c;
		return String.format("$%s*%02X\r\n", body, sum);
	}
}
