/*
 * Checks text parsing of SimpleDtTm, SimpleDate and SimpleTime against their packed int forms,
 * their formatting back to text, and that a failed time parse resets the value.
 */
package de.eltarix.lib.utils.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimpleDtTmTest {

	@Test
	public void parsesDateAndTimeTextsAndResetsOnBadInput() {
		SimpleDtTm dt = new SimpleDtTm();
		assertTrue(dt.parse("2024-02-29 12:34:56.7", SimpleDate.Format.YMD));
		// 2024 << 16 | 2 << 8 | 29 puts the year in the upper half and the month and day in the
		// two low bytes; 29 February 2024 is accepted as a leap day.
		assertEquals(new SimpleDate(2024 << 16 | 2 << 8 | 29), dt.getDate());
		// The fraction .7 is stored as 70 in the low byte and printed back as .70.
		assertEquals(new SimpleTime(12 << 24 | 34 << 16 | 56 << 8 | 70), dt.getTime());
		assertEquals("2024-02-29 12:34:56.70", dt.toString());

		SimpleDate date = new SimpleDate();
		assertTrue(date.parse("01.03.2023", SimpleDate.Format.DMY));
		assertEquals(2023, date.getYear());
		assertEquals(3, date.getMonth());
		assertEquals(1, date.getDay());
		assertEquals("01.03.2023", date.asText(SimpleDate.Format.DMY));

		SimpleTime tenths = new SimpleTime();
		assertTrue(tenths.parse("10:35:02.3"));
		assertEquals(3, tenths.getTenthSec());

		SimpleTime time = new SimpleTime(5 << 24);
		assertFalse(time.parse("12:34"));
		// "12:34" lacks seconds, so the parse fails and resets the hour that the constructor had
		// set to 5 back to 0.
		assertEquals(0, time.getHour());
	}
}
