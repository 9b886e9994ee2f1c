/*
 * Holds the fields of an RMC sentence as nullable properties, each null when absent. The jniSet
 * methods fill single fields, turning a value plus a presence flag, or an enum name, into either
 * that value or null. load and save carry the same fields through an Android Bundle, after the
 * base class's own fields, under keys built by getBundleKey from short tags and the optional
 * prefix, so both methods must keep the same tags.
 */
package de.eltarix.lib.core.nmea

import android.os.Bundle
import de.eltarix.lib.core.coord.CoordWGS84
import de.eltarix.lib.utils.time.SimpleDate
import de.eltarix.lib.utils.time.SimpleTime

data class RMCString(
	var position: CoordWGS84? = null,
	var utcTime: SimpleTime? = null,
	var utcDate: SimpleDate? = null,
	var speed: Float? = null,
	var course: Float? = null,
	var variation: Float? = null,
	var fixStatus: RMCString.FixStatus? = null,
	var faaMode: RMCString.FAAMode? = null,
	var indicator: RMCString.FixIndicator? = null
) : NMEAString()
{
	enum class FixStatus { Valid, Warning };

	enum class FixIndicator { Safe, Caution, Unsafe, Invalid };

	enum class FAAMode { Autonomous, Differential, Estimated, Manual, Simulated, Invalid };


	override fun jniSetLocation(pos: CoordWGS84?) {
		position = pos
	}

	fun jniSetUtcTime(utctime: Int, isPresent: Boolean) {
		// The int argument is read only when isPresent is true; otherwise the field becomes null.
		utcTime = if(isPresent) SimpleTime(utctime) else null
	}

	fun jniSetUtcDate(utcdate: Int, isPresent: Boolean) {
		utcDate = if(isPresent) SimpleDate(utcdate) else null
	}


	/**
	 * Same presence pattern: jniSetSpeed(0f, false) leaves speed null, not 0.
	 */
	fun jniSetSpeed(spd: Float, isPresent: Boolean) {
		speed = if(isPresent) spd else null
	}

	fun jniSetCourse(crs: Float, isPresent: Boolean) {
		course = if(isPresent) crs else null
	}

	fun jniSetVariation(vara: Float, isPresent: Boolean) {
		variation = if(isPresent) vara else null
	}


	/**
	 * valueOf matches the exact constant name, so "Valid" gives Valid, while "valid" or "V" throws
	 * and the catch turns it into null; null or blank input also gives null.
	 */
	fun jniSetFixStatus(status: String?) {
		fixStatus = try {
			if(status.isNullOrBlank()) null else FixStatus.valueOf(status)
		} catch(e: Exception) { null }
	}

	fun jniSetIndicator(indica: String?) {
		indicator = try {
			if(indica.isNullOrBlank()) null else FixIndicator.valueOf(indica)
		} catch(e: Exception) { null }
	}

	fun jniSetFaaMode(faa: String?) {
		faaMode = try {
			if(faa.isNullOrBlank()) null else FAAMode.valueOf(faa)
		} catch(e: Exception) { null }
	}


	override fun load(bundle: Bundle, propPrefix: String?): Boolean {
		val result = super.load(bundle, propPrefix)

		val temp = CoordWGS84()
		// Each nested object is loaded into a fresh instance and kept only if its load returns
		// true; the returned result comes from the base class alone, so a missing nested field
		// does not make load fail.
		position = if(!temp.load(bundle, getBundleKey("pos_", propPrefix))) null else temp

		var tempTime = SimpleTime()
		utcTime = if(!tempTime.load(bundle, getBundleKey("utm_", propPrefix))) null else tempTime


		var tempDate = SimpleDate()
		utcDate = if(!tempDate.load(bundle, getBundleKey("udt_", propPrefix))) null else tempDate


		speed = getNullableFloat(getBundleKey("vlo", propPrefix), bundle, Float.MIN_VALUE)
		course = getNullableFloat(getBundleKey("crs", propPrefix), bundle, Float.MIN_VALUE)
		variation = getNullableFloat(getBundleKey("var", propPrefix), bundle, Float.MIN_VALUE)

		// Going through the setters means a stored name that matches no enum constant loads as
		// null instead of throwing.
		jniSetFixStatus(getNullableString(getBundleKey("fxs", propPrefix), bundle))
		jniSetFaaMode(getNullableString(getBundleKey("faa", propPrefix), bundle))
		jniSetIndicator(getNullableString(getBundleKey("ind", propPrefix), bundle))

		return result
	}


	override fun save(bundle: Bundle, propPrefix: String?): Bundle {
		super.save(bundle, propPrefix)

		// Null fields write nothing, so their keys stay absent; enums are stored by toString,
		// which for these plain enums is the constant name that valueOf reads back in load.
		position?.save(bundle, getBundleKey("pos_", propPrefix))
		utcTime?.save(bundle, getBundleKey("utm_", propPrefix))
		utcDate?.save(bundle, getBundleKey("udt_", propPrefix))

		speed?.let { bundle.putFloat(getBundleKey("vlo", propPrefix), it) }
		course?.let { bundle.putFloat(getBundleKey("crs", propPrefix), it) }
		variation?.let { bundle.putFloat(getBundleKey("var", propPrefix), it) }

		fixStatus?.let { bundle.putString(getBundleKey("fxs", propPrefix), it.toString()) }
		faaMode?.let { bundle.putString(getBundleKey("faa", propPrefix), it.toString()) }
		indicator?.let { bundle.putString(getBundleKey("ind", propPrefix), it.toString()) }

		return bundle
	}
}
