package de.eltarix.ppmcommander;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.gnss.AppModel;
import app.gnss.AppModels;
import app.prefs.AppSettings;
import de.eltarix.ppmcommander.main.MainSvc;
import de.eltarix.ppmcommander.status.model.StatusActivity;

/**
 * The start command of the README: does the host's part of starting the app under Robolectric and
 * prints what it did. Not a test (its name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		// Robolectric has created the Application the manifest names and run its onCreate.
		final AppHost host = new AppHost();
		final AppModel model = AppModels.getAppModel();
		final AppSettings s = model.inputSources;
		System.out.println("application: " + host.app.getClass().getName() + ", files " + Arrays.toString(host.app.getFilesDir().list()));
		System.out.println("settings: input " + s.connectionType + " (" + s.describeConnection() + "), fix mode " + s.fixMode
				+ ", mocking " + s.mockSet + " (" + s.mockAltitude + "), NTRIP " + s.ntripHost + ":" + s.ntripPort + "/"
				+ s.ntripMountpoint + " auto " + s.ntripAutoConnect + ", time " + s.timeFormat + ", units " + s.wgs84Units
				+ ", trace log " + s.objTraceLog);

		// The launcher, as Android starts the app; it starts and binds the service, which opens the input.
		final StatusActivity act = host.launch();
		System.out.println("launcher: " + act.getClass().getName() + ", subtitle \"" + ((Toolbar) act.findViewById(R.id.appBar)).getSubtitle() + "\"");
		final MainSvc svc = host.service.get();
		System.out.println("app model: files " + model.appFolderPath + ", logs " + model.logDir + ", licence " + model.licDir
				+ ", reference systems " + model.refSysPath + ", demo licence " + model.isDemoLicence() + ", PRO " + model.isProLicence());
		final Notification notice = shadowOf(svc).getLastForegroundNotification();
		System.out.println("service: registered " + (model.getMainService() == svc) + ", active source " + svc.getActiveSource()
				+ ", notification \"" + notice.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
				+ notice.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");

		// Its four pages opened from the bottom navigation once the demo input has a fix.
		for (int i = 0; i < 20 && model.settingsStore.getNmeaData().getGga().getPosition() == null; i++)
			idle(1000);
		final int[] items = { R.id.mnuStatus, R.id.mnuPosition, R.id.mnuSatList, R.id.mnuTerminal };
		for (final int item : items) {
			((BottomNavigationView) act.findViewById(R.id.bnvBottomNav)).setSelectedItemId(item);
			idle(2000);
			final View screen = act.getWindow().getDecorView();
			final List<String> texts = new ArrayList<>();
			collectTexts(screen, texts);
			final String name = act.getResources().getResourceEntryName(item);
			System.out.println("page " + name + ": " + String.join(" | ", texts));
			savePng(screen, "target/" + name + ".png");
		}
		host.stop();
	}

	/** Runs the main looper for the given time, as the app runs while the user looks at it. */
	private static void idle(long millis) {
		final long end = System.currentTimeMillis() + millis;
		AppHost.waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The texts of the visible text views, in layout order. */
	private static void collectTexts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), out);
	}

	/** Lays the screen out at phone size and saves what it draws. */
	private static void savePng(View screen, String path) throws IOException {
		screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1080, 1920);
		final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
