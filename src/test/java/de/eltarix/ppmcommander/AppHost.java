package de.eltarix.ppmcommander;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import app.gnss.AppModels;
import app.prefs.InputSource;
import de.eltarix.ppmcommander.main.MainSvc;
import de.eltarix.ppmcommander.status.model.StatusActivity;

/**
 * The host's part of running the app under Robolectric, in Android's order: the application the
 * manifest names (Robolectric creates it), the launcher activity with the permissions a user grants
 * it, and the service created, bound and started once the launcher asks for it.
 */
public final class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public ServiceController<MainSvc> service;
	public ActivityController<StatusActivity> launcher;
	private boolean serviceCreated;

	/**
	 * Picks a test resource as the user's own simulation file and sets mocking, as the settings
	 * pages store them; the app reads them back as after leaving the settings.
	 */
	public void useSimulationFile(String resource, boolean mocking) throws IOException {
		final File file = new File(app.getCacheDir(), new File(resource).getName());
		try (InputStream in = AppHost.class.getResourceAsStream(resource)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_obj_simu_default", false)
				.putString("pref_obj_simu_myfile_name", file.getName()).putBoolean("pref_obj_mock_set", mocking).commit();
		AppModels.getAppModel().inputSources.load(app);
	}

	/** Starts the service before any activity, as a start request from outside does, and waits until it is registered in AppModel. */
	public MainSvc startService() {
		ContextCompat.startForegroundService(app, new Intent(app, MainSvc.class));
		final Intent intent = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(MainSvc.class, intent).create().startCommand(0, 1);
		serviceCreated = true;
		waitFor(() -> AppModels.getAppModel().getMainService() == service.get());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainSvc.class),
				service.get().onBind(intent));
		return service.get();
	}

	/**
	 * The launcher with the permissions a user has granted; returns once the app has registered its
	 * service and opened its input, as a user waits for the first page to fill.
	 */
	public StatusActivity launch() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
		open();
		waitFor(() -> AppModels.getAppModel().getMainService() != null
				&& AppModels.getAppModel().getMainService().getActiveSource() != InputSource.Unknown);
		return launcher.get();
	}

	/** The launcher as Android starts it; its onStart asks for the service. */
	public StatusActivity open() {
		if (service == null) {
			// The service Android creates once the app asks for it: its binder answers the binding.
			final Intent intent = new Intent(app, MainSvc.class);
			service = Robolectric.buildService(MainSvc.class, intent);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainSvc.class),
					service.get().onBind(intent));
		}
		launcher = Robolectric.buildActivity(StatusActivity.class).create().start();
		serveService();
		return launcher.postCreate(null).resume().visible().get();
	}

	/**
	 * Android's part once the app has asked for its service: it creates the service, connects the
	 * app's binding and then starts it (whose start task registers it in AppModel on its own thread).
	 */
	public void serveService() {
		if (serviceCreated || shadowOf(app).getNextStartedService() == null)
			return;
		serviceCreated = true;
		service.create();
		ShadowLooper.idleMainLooper();
		service.startCommand(0, 1);
	}

	/** Closes the launcher and ends the service, as leaving the app does. */
	public void stop() {
		if (launcher != null && !launcher.get().isDestroyed())
			launcher.pause().stop().destroy();
		if (service != null && AppModels.getAppModel().getMainService() != null)
			service.destroy();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
