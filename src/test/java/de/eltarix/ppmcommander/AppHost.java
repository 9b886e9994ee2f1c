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
import de.eltarix.ppmcommander.main.MainSvc;
import de.eltarix.ppmcommander.status.model.StatusActivity;

/**
 * The host's part of running the app under Robolectric, in Android's order: the application the
 * manifest names (Robolectric creates it), the service created and started before a binding
 * connects to it, the launcher activity with the permissions a user grants it.
 */
public final class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public ServiceController<MainSvc> service;
	public ActivityController<StatusActivity> launcher;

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

	/** Starts the service as the launcher starts it and waits until it is registered in AppModel. */
	public MainSvc startService() {
		ContextCompat.startForegroundService(app, new Intent(app, MainSvc.class));
		final Intent intent = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(MainSvc.class, intent).create().startCommand(0, 1);
		waitFor(() -> AppModels.getAppModel().getMainService() == service.get());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainSvc.class),
				service.get().onBind(intent));
		return service.get();
	}

	/** The launcher activity, which binds the service and opens the input. */
	public StatusActivity launch() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
		if (service == null)
			startService();
		launcher = Robolectric.buildActivity(StatusActivity.class).setup();
		return launcher.get();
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
