package de.eltarix.ppmcommander;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.eltarix.lib.core.LibInit;
import de.eltarix.lib.tracelog.Logger;

/**
 * The start command of the README: does the host's part of starting the app under Robolectric and
 * prints what it did. Not a test (its name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		final boolean loaded = LibInit.INSTANCE.initialize(LibInit.Packages.PPMCommander);
		System.out.println("LibInit.initialize(PPMCommander): " + loaded);

		final File trace = new File("target/start/ppm-commander.log");
		trace.getParentFile().mkdirs();
		final boolean opened = Logger.INSTANCE.openLogFile(trace.getAbsolutePath(), 8 << 20, "de.eltarix.ppmcommander: V3.0.6.0");
		Logger.INSTANCE.e("start: trace file %s", trace.getName());
		System.out.println("trace file " + Logger.INSTANCE.getLogFilePath() + " opened: " + opened);
		Logger.INSTANCE.closeLogFile();
	}
}
