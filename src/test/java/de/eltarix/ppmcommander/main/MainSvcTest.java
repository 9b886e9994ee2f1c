/*
 * Starts the app's service and launcher through AppHost and checks what the service does with a
 * simulated NMEA track. It registers in the app model. Its foreground notification's icon and text
 * follow the fix quality, and the notification's exit action stops the service. It feeds the mock
 * GPS provider, prompts when mocking is refused, pauses mocking while tilt starts up, and serves
 * GGA sentences to an IPC client. Each test gets its own AppHost, and stop() ends it after every
 * test; most tests choose the simulation file before launching, and the waits poll AppHost.waitFor
 * until the background input reaches the awaited state.
 */
package de.eltarix.ppmcommander.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.gnss.AppModels;
import de.eltarix.lib.core.enums.IpcEnums;
import de.eltarix.lib.core.nmea.GGAString;
import de.eltarix.lib.core.nmea.IpcNMEAClient;
import de.eltarix.ppmcommander.AppHost;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.status.model.StatusActivity;

@RunWith(RobolectricTestRunner.class)
public class MainSvcTest {
	/**
	 * JUnit builds a new instance for each test method, so this host is never shared between
	 * tests.
	 */
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		// Runs after each test, also after a failed one, so a service or activity left running
		// does not reach the next test.
		host.stop();
	}

	@Test
	public void serviceStartedFromTheApplicationRegistersInTheAppModel() {
		assertTrue(host.app instanceof MainApp);
		final MainSvc svc = host.startService();
		assertSame(svc, AppModels.getAppModel().getMainService());
	}

	@Test
	public void notificationFollowsTheFixQualityAndItsExitActionStopsTheService() throws Exception {
		host.useSimulationFile("/nmea/track.nmea", false);
		final NotificationManager notices = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Started before the launcher, the service has no fix yet, so its notification must show
		// the no-fix icon.
		final int noFix = GGAString.Companion.getQualityIconPPM(GGAString.Quality.NoFix);
		assertEquals(noFix, host.startService().getFgndNotification().getSmallIcon().getResId());
		host.launch();

		final int rtkFixed = GGAString.Companion.getQualityIconPPM(GGAString.Quality.RtkFixed);
		// Polls the notification posted under id 300 until the track's RTK-fixed quality has
		// reached its icon; the text check below relies on this wait.
		AppHost.waitFor(() -> shadowOf(notices).getNotification(300).getSmallIcon().getResId() == rtkFixed);
		final Notification notice = shadowOf(notices).getNotification(300);
		final String quality = GGAString.Companion.getQualityText(GGAString.Quality.RtkFixed, true);
		assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(quality));

		// The first action is the exit action: sending it starts an activity whose intent carries
		// the exit flag, and StatusActivity run with that intent must stop the service and finish.
		notice.actions[0].actionIntent.send();
		final Intent exit = shadowOf(host.app).getNextStartedActivity();
		assertTrue(exit.getBooleanExtra("de.eltarix.ppmcommander.EXIT_APP", false));
		final ActivityController<StatusActivity> exiting = Robolectric.buildActivity(StatusActivity.class, exit).setup();
		assertEquals(MainSvc.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertTrue(exiting.get().isFinishing());
	}

	@Test
	public void mockLocationProviderReceivesThePositionsOfTheInput() throws Exception {
		// Mocking is allowed before the input starts, so the app can hand positions to the test
		// provider, which ShadowTestProviders turns into the GPS provider's last known location.
		allowMocking();
		host.useSimulationFile("/nmea/track.nmea", true);
		host.launch();

		final LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		AppHost.waitFor(() -> locations.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null);
		final Location fix = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Tolerance 0.001 degrees, about 111 m in latitude.
		assertEquals(48.1334, fix.getLatitude(), 0.001);
		assertEquals(11.5667, fix.getLongitude(), 0.001);
	}

	@Test
	public void mockingNotAllowedPromptsToOpenTheDeveloperSettings() throws Exception {
		// MODE_ERRORED refuses the mock location op, so the app must show the not-allowed prompt
		// instead of mocking.
		setMockMode(AppOpsManager.MODE_ERRORED);
		host.useSimulationFile("/nmea/track.nmea", true);
		host.launch();

		final String notAllowed = host.app.getString(R.string.mock_not_allowed);
		AppHost.waitFor(() -> promptSaying(notAllowed) != null);
		final AlertDialog prompt = promptSaying(notAllowed);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's posted work so the started settings activity is recorded before it is
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(host.app).getNextStartedActivity().getAction());
	}

	@Test
	public void tiltStartingUpPausesMockingAndPostsTheTiltNoticeUntilItIsActive() throws Exception {
		allowMocking();
		host.useSimulationFile("/nmea/track.nmea", true);
		final NotificationManager notices = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		final MainSvc svc = host.startService();
		host.launch();

		// Waits for the tilt notice under id 310; while it is posted mocking must be paused, and
		// once it is removed mocking must run again.
		AppHost.waitFor(() -> shadowOf(notices).getNotification(310) != null);
		assertTrue(svc.mockProvider.getPauseMocking());
		assertTrue(shadowOf(notices).getNotification(310).extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("paused."));
		AppHost.waitFor(() -> shadowOf(notices).getNotification(310) == null);
		assertFalse(svc.mockProvider.getPauseMocking());
	}

	@Test
	public void secondIpcClientReceivesTheSentencesItSubscribedTo() throws Exception {
		host.useSimulationFile("/nmea/track.nmea", false);
		host.launch();

		// Synchronized because the proxy listener adds from whatever thread the client calls it on
		// while the test thread reads the size.
		final List<Object> received = Collections.synchronizedList(new ArrayList<>());
		final IpcNMEAClient client = new IpcNMEAClient();
		// A dynamic proxy implements the listener interface whatever methods it has: every call
		// adds its first argument to received.
		client.setNmeaListener((IpcNMEAClient.INMEADataListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{IpcNMEAClient.INMEADataListener.class}, (proxy, method, args) -> received.add(args[0])));
		// The second argument is the running service's usbProductId.
		assertTrue(client.startClient("localhost", host.service.get().usbProductId));
		// Subscribes only to GGA in the NMEA group, so every received object must be a GGAString.
		client.setNotificiations(IpcEnums.Group.NMEA, IpcEnums.SUB_NMEA_GGA);
		AppHost.waitFor(() -> received.size() >= 2);
		client.stopClient();
		// toArray takes a copy, so the loop cannot meet a concurrent add.
		for (Object sentence : received.toArray())
			assertTrue(sentence.toString(), sentence instanceof GGAString);
	}

	/**
	 * Returns the first shown dialog whose message view shows exactly the given text, or null,
	 * which lets waitFor poll it.
	 */
	private static AlertDialog promptSaying(String message) {
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			final TextView text = dialog.findViewById(android.R.id.message);
			if (text != null && message.contentEquals(text.getText()))
				return (AlertDialog) dialog;
		}
		return null;
	}

	/** The developer option that makes this app the mock location app. */
	private void allowMocking() {
		setMockMode(AppOpsManager.MODE_ALLOWED);
	}

	/**
	 * Sets the mock location app op for this process's uid and the app's package.
	 */
	private void setMockMode(int mode) {
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
				Process.myUid(), host.app.getPackageName(), mode);
	}
}
