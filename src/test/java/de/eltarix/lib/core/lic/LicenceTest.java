/*
 * Initializes the library and asks for a demo licence, a pro licence by TAN, a licence check and a
 * demo check against a temporary folder. In this environment each request is refused: every status
 * is Invalid, the demo answer keeps its app id and carries an HTTP error with a non-empty text,
 * and no pro, demo, full, valid or feature mode is reported. The licence object then reports
 * itself invalid.
 */
package de.eltarix.lib.core.lic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.eltarix.lib.core.LibInit;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void requestsAreRefusedWithAnErrorAndNothingIsLicensed() throws Exception {
		assertTrue(LibInit.INSTANCE.initialize(LibInit.Packages.PPMCommander));
		Licence licence = new Licence(RuntimeEnvironment.getApplication().getContentResolver());
		String dir = folder.getRoot().getPath();

		Licence.LicInfo demo = licence.requestDemoLicence(Licence.LicApp.PPMCommander, 300, dir);
		assertEquals(Licence.Status.Invalid, demo.getStatus());
		assertEquals(Licence.LicApp.PPMCommander, demo.getAppId());
		assertTrue(demo.getHttpError().getHasError());
		// A refused request still explains itself through the HTTP error text.
		assertFalse(demo.getHttpError().getErrorText().isEmpty());

		Licence.LicInfo pro = new Licence.LicInfo();
		pro.setTan("any");
		assertEquals(Licence.Status.Invalid, licence.requestProWithTAN(pro, dir).getStatus());
		assertEquals(Licence.Status.Invalid, licence.checkLicence(Licence.LicApp.PPMCommander, 300, dir, null).getStatus());
		assertEquals(Licence.LicDemo.Invalid, licence.hasDemoLicence(Licence.LicApp.PPMCommander, 300, dir, null));
		assertFalse(licence.isProMode() || licence.isDemoMode() || licence.isFullMode() || licence.isValidLic()
				|| licence.isSkuMode(Licence.SkuFeature.TcpIpReader) || LicStatus.INSTANCE.isProMode());
		assertTrue(licence.isInvalid());
		// The folder passed to every request stays empty, so refused requests leave no file
		// behind.
		assertEquals(0, folder.getRoot().list().length);
	}
}
