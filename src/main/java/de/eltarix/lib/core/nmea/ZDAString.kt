/*
 * Holds the UTC time, date and local zone offset of a ZDA sentence, each nullable. The jniSet
 * methods take a value and a presence flag and store either the value or null; load and save move
 * the same fields through a Bundle under prefixed keys, after the base class's own fields.
 */
package de.eltarix.lib.core.nmea

import android.os.Bundle
import de.eltarix.lib.utils.time.SimpleDate
import de.eltarix.lib.utils.time.SimpleTime

data class ZDAString(
	var utcTime: SimpleTime? = null,
	var utcDate: SimpleDate? = null,
	var localZoneHours: Byte? = null,
	var localZoneMinutes: Byte? = null
) : NMEAString()
{
	fun jniSetUtcTime(utctime: Int, isPresent: Boolean) {
		utcTime = if(isPresent) SimpleTime(utctime) else null
	}

	fun jniSetUtcDate(utcdate: Int, isPresent: Boolean) {
		utcDate = if(isPresent) SimpleDate(utcdate) else null
	}

	fun jniSetZoneHours(hours: Byte, isPresent: Boolean) {
		localZoneHours = if(isPresent) hours else null
	}

	fun jniSetZoneMinutes(minutes: Byte, isPresent: Boolean) {
		localZoneMinutes = if(isPresent) minutes else null
	}


	override fun load(bundle: Bundle, propPrefix: String?): Boolean {
		val result = super.load(bundle, propPrefix)

		var tempTime = SimpleTime()
		// A nested time or date is kept only when its own load returns true; the result returned
		// is the base class's alone.
		utcTime = if(!tempTime.load(bundle, getBundleKey("utm_", propPrefix))) null else tempTime


		var tempDate = SimpleDate()
		utcDate = if(!tempDate.load(bundle, getBundleKey("udt_", propPrefix))) null else tempDate


		localZoneHours = getNullableByte(getBundleKey("lzh", propPrefix), bundle, 0)
		localZoneMinutes = getNullableByte(getBundleKey("lzm", propPrefix), bundle, 0)

		return result
	}


	override fun save(bundle: Bundle, propPrefix: String?): Bundle {
		super.save(bundle, propPrefix)

		utcTime?.save(bundle, getBundleKey("utm_", propPrefix))
		utcDate?.save(bundle, getBundleKey("udt_", propPrefix))

		// Offsets are put only when non-null, so a missing offset leaves no lzh or lzm key for
		// load to find.
		localZoneHours?.let { bundle.putByte(getBundleKey("lzh", propPrefix), it) }
		localZoneMinutes?.let { bundle.putByte(getBundleKey("lzm", propPrefix), it) }

		return bundle
	}

}
