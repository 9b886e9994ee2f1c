/*
 * Checks how angles are formatted in degrees, minutes and seconds with hemisphere letters or a
 * sign, and how a local coordinate is shown in feet.
 */
package de.eltarix.lib.core.coord;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.eltarix.lib.core.units.Units;

public class AngleTest {

	@Test
	public void formatsDegreesAsMinutesAndSecondsWithDirection() {
		Angle lat = new Angle(48.5125, Angle.System.Deg);
		// 48.5125° is 48° and 0.5125 × 60 = 30.75', and 0.75' is 45.0", as the second format
		// shows.
		assertEquals("48°30.75'N", lat.getFormatted(Angle.FmtUnit.DegMin, 2, Angle.FmtSign.Latitude));
		assertEquals("48°30'45.0\"N", lat.getFormatted(Angle.FmtUnit.DegMinSec, 1, Angle.FmtSign.Latitude));
		// With FmtSign.Unset the minus sign stays; with Longitude the value is shown unsigned and
		// marked W.
		assertEquals("-11.50000°", new Angle(-11.5, Angle.System.Deg).getFormatted(Angle.FmtUnit.Degree, 5, Angle.FmtSign.Unset));
		assertEquals("11.50000°W", new Angle(-11.5, Angle.System.Deg).getFormatted(Angle.FmtUnit.Degree, 5, Angle.FmtSign.Longitude));
	}

	@Test
	public void localCoordinateIsFormattedInFeet() {
		CoordLocal c = new CoordLocal(30.48, 0.0);
		// 30.48 m divided by 0.3048 m per foot gives 100.00 ft.
		assertEquals("100.00ft", c.getFormatted(CoordLocal.Attribute.Easting, Units.Length.Foot, 2));
		assertEquals(18.5201, Units.convertVelo(Units.Velocity.Knots, 10.0, Units.Velocity.KmPerHour), 1e-9);
	}
}
