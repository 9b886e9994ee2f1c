/*
 * Initializes the core library for the app's package, then opens a trace file in a temporary
 * folder, logs one formatted error line and closes the file. The check reads the file back and
 * expects the formatted message, so the logger must have substituted its argument and written the
 * line to disk.
 */
package de.eltarix.lib.core;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.eltarix.lib.tracelog.Logger;

@RunWith(RobolectricTestRunner.class)
public class LibInitTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void initializeLoadsTheLibraryAndTheTraceFileReceivesLoggedLines() throws Exception {
		assertTrue(LibInit.INSTANCE.initialize(LibInit.Packages.PPMCommander));

		final File trace = new File(folder.getRoot(), "trace.log");
		// Opening needs the library initialized at 494; the 1 << 20 limit and the "header" text
		// are passed as given.
		assertTrue(Logger.INSTANCE.openLogFile(trace.getPath(), 1 << 20, "header"));
		Logger.INSTANCE.e("receiver lost: %d", 42);
		// Closed before reading, so the writing is finished when the file is read back.
		Logger.INSTANCE.closeLogFile();

		final String text = new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("receiver lost: 42"));
	}
}
