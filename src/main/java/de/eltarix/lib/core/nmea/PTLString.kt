/*
 * Holds one decoded PTL record: a local coordinate, an optional GGA record, a fix mode and a
 * three-part fix shift, each null when absent. Native code fills it field by field through the
 * jniSet methods. load and save copy the same fields to and from an Android Bundle, with the base
 * NMEAString fields handled first by super. Each key is built by getBundleKey from a suffix and
 * keyPre. save writes no key for a null field.
 */
package de.eltarix.lib.core.nmea

import android.os.Bundle
import de.eltarix.lib.core.coord.CoordLocal
import de.eltarix.lib.core.enums.RtcmEnums
import de.eltarix.lib.core.enums.RtcmEnums.FixMode

data class PTLString(
    var coord       : CoordLocal? = null ,
    var gga         : GGAString?  = null,
    var fixMode     : FixMode?    = null,
    var fixEasting  : Int?        = null,
    var fixNorthing : Int?        = null,
    var fixHeight   : Int?        = null,
) : NMEAString() {
    //JNI is calling it with "ptl" separate variables
    fun jniSetCoordinate (x: Double,  y: Double,  z: Double,  isSet: Boolean){
        // The coordinate is built with the errorCode value current at the moment of this call.
        this.coord = if(isSet) CoordLocal(x,y,z,this.errorCode) else null
    }

    fun jniSetFixMode (name: String?){
        this.fixMode = RtcmEnums.jniGetFixMode(name)
    }

    fun jniSetFixShift (easting:Int, northing:Int, height:Int, isSet: Boolean){
        // The three shift parts are set or cleared together, so after this call they are either
        // all null or all non-null.
        if (isSet){
            this.fixEasting  = easting
            this.fixNorthing = northing
            this.fixHeight   = height
        } else {
            this.fixEasting  = null
            this.fixNorthing = null
            this.fixHeight   = null
        }
    }

    override fun load(bundle: Bundle, keyPre:String?):Boolean{
        // The return value reflects only the base load; results for coord and gga do not change
        // it.
        val isOK = super.load(bundle, keyPre) // !!!!!! if NMEAString implementation changes, all detived classes has to be adjusted
        //CoordLocal
        val coordTemp = CoordLocal()
        // A nested object is kept only if its own load reports success; otherwise the field
        // becomes null rather than a partly filled object.
        this.coord = if (coordTemp.load(bundle, getBundleKey("ptl_",keyPre))) coordTemp else null
        //GGA
        val ggaTemp = GGAString()
        this.gga = if (ggaTemp.load(bundle, getBundleKey("gga_", keyPre))) ggaTemp else null
        //Fix Shift
        this.fixEasting  = getNullableInt(getBundleKey("fix_est", keyPre), bundle, 0)
        this.fixNorthing = getNullableInt(getBundleKey("fix_nor", keyPre), bundle, 0)
        this.fixHeight   = getNullableInt(getBundleKey("fix_alt", keyPre), bundle, 0)
        //Fix Mode
        this.fixMode = RtcmEnums.jniGetFixMode(getNullableString(getBundleKey("mode", keyPre), bundle))
        return isOK
    }

    override fun save(bundle: Bundle, keyPre:String?):Bundle{
        super.save(bundle, keyPre) // !!!!!! if NMEAString implementation changes, all detived classes has to be adjusted
        coord?.save(bundle, getBundleKey("ptl_",keyPre))
        gga?.save(bundle, getBundleKey("gga_",keyPre))
        fixMode?.let {bundle.putString(getBundleKey("mode", keyPre), it.toString())}
        fixEasting?.let {bundle.putInt(getBundleKey("fix_est", keyPre), it)}
        fixNorthing?.let {bundle.putInt(getBundleKey("fix_nor", keyPre), it)}
        fixHeight?.let {bundle.putInt(getBundleKey("fix_alt", keyPre), it)}
        return bundle
    }
}
