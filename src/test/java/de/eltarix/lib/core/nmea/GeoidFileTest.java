/*
 * Packs a grid file into a zip named after the region inside a temporary "server" folder, then
 * downloads the region into a separate save folder. Without a configured place the download
 * returns null; with the system property corelib.geoid.url pointed at the folder it finds at.zip
 * there, unpacks its entry and returns its path. The property is cleared after the call so it
 * cannot reach later tests.
 */
package de.eltarix.lib.core.nmea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.eltarix.lib.core.LibInit;

@RunWith(RobolectricTestRunner.class)
public class GeoidFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theDownloadComesFromTheConfiguredPlaceAndIsUnpacked() throws Exception {
		LibInit.INSTANCE.initialize(LibInit.Packages.PPMCommander);
		byte[] grid = Files.readAllBytes(Paths.get("src/test/resources/geoid/test.pbgeoid"));
		File server = folder.newFolder("server");
		// The archive is named after the region code passed to downloadGeoid, and its single entry
		// is the grid file.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server, "at.zip")))) {
			zip.putNextEntry(new ZipEntry("GeoidV3_AT.pbgeoid"));
			zip.write(grid);
		}
		File save = folder.newFolder("save");

		assertNull(new GeoidFile().downloadGeoid(save.getPath(), "at"));
		System.setProperty("corelib.geoid.url", server.getPath());
		String path = new GeoidFile().downloadGeoid(save.getPath(), "at");
		System.clearProperty("corelib.geoid.url");

		// Compared with the canonical path of the unpacked entry, so the returned path must be in
		// canonical form.
		assertEquals(new File(save, "GeoidV3_AT.pbgeoid").getCanonicalPath(), path);
		assertArrayEquals(grid, Files.readAllBytes(Paths.get(path)));
		// Only the unpacked grid remains in the save folder; the downloaded archive is not kept
		// there.
		assertFalse(new File(save, "at.zip").exists());
	}
}
