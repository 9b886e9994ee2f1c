/*
 * Initializes the library, then checks the texts an error code produces in English and German and
 * what an unknown code yields.
 */
package de.eltarix.lib.core.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.eltarix.lib.core.LibInit;

@RunWith(RobolectricTestRunner.class)
public class ErrorInfoTest {

	@Test
	public void libraryTextsTakeTheParameterAndNeverStayEmpty() {
		assertTrue(LibInit.INSTANCE.initialize(LibInit.Packages.PPMCommander));

		ErrorInfo geoid = new ErrorInfo(ErrorInfo.EC_FileNotFound, "");
		// The English text with a parameter ends with the given path after a colon.
		geoid.getLibErrorText("/data/geoid.pbgeoid", ErrorInfo.Language.English);
		assertEquals("File not found: /data/geoid.pbgeoid", geoid.getErrorText());
		geoid.getLibErrorText(ErrorInfo.Language.German);
		// The German call without a parameter gives the bare text.
		assertEquals("Datei nicht gefunden", geoid.getErrorText());

		ErrorInfo unknown = new ErrorInfo(0x1234, "");
		unknown.getLibErrorText(ErrorInfo.Language.English);
		// An unknown code still gives a text, which shows the code as eight hex digits: 0x1234
		// becomes 0x00001234.
		assertTrue(unknown.getErrorText(), unknown.getErrorText().contains("0x00001234"));
	}
}
