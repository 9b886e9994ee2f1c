/*
 * Checks NtripProfile's tab-separated single-line form: a profile with an empty user and a
 * password ending in a space reads back equal, port 99999 (beyond a short) falls back to 2101, and
 * a line with too few fields yields null.
 */
package de.eltarix.lib.core.ntrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NtripProfileTest {

	@Test
	public void profileLineReadsBackWithEmptyFieldsAndBadPort() {
		NtripProfile p = new NtripProfile("Home", "127.0.0.1", (short) 2102, "MOUNT", true, "", "pw ");
		assertEquals(p, NtripProfile.Companion.createFromString(p.asSingleLine()));

		NtripProfile bad = NtripProfile.Companion.createFromString("A\thost\t99999\tM\t0\tu\tp\tEOL\n");
		assertEquals((short) 2101, bad.getPortNr());
		assertNull(NtripProfile.Companion.createFromString("A\thost\t2101\tM\tEOL"));
	}
}
