package de.eltarix.ppmcommander;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.gnss.AppModel;
import app.gnss.AppModels;
import app.prefs.AppSettings;
import de.eltarix.ppmcommander.main.MainSvc;

/**
 * The start command of the README: does the host's part of starting the app under Robolectric and
 * prints what it did. Not a test (its name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// Robolectric has created the Application the manifest names and run its onCreate.
		final AppHost host = new AppHost();
		final AppModel model = AppModels.getAppModel();
		final AppSettings s = model.inputSources;
		System.out.println("application: " + host.app.getClass().getName() + ", files " + Arrays.toString(host.app.getFilesDir().list()));
		System.out.println("settings: input " + s.connectionType + " (" + s.describeConnection() + "), fix mode " + s.fixMode
				+ ", mocking " + s.mockSet + " (" + s.mockAltitude + "), NTRIP " + s.ntripHost + ":" + s.ntripPort + "/"
				+ s.ntripMountpoint + " auto " + s.ntripAutoConnect + ", time " + s.timeFormat + ", units " + s.wgs84Units
				+ ", trace log " + s.objTraceLog);

		final MainSvc svc = host.startService();
		System.out.println("app model: files " + model.appFolderPath + ", logs " + model.logDir + ", licence " + model.licDir
				+ ", reference systems " + model.refSysPath + ", demo licence " + model.isDemoLicence() + ", PRO " + model.isProLicence());
		final Notification notice = shadowOf(svc).getLastForegroundNotification();
		System.out.println("service: registered " + (model.getMainService() == svc) + ", active source " + svc.getActiveSource()
				+ ", notification \"" + notice.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
				+ notice.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
		host.stop();
	}
}
