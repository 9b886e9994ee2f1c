package de.eltarix.lib.core.nmea

import android.os.Bundle
import de.eltarix.lib.core.coord.Point3D

data class QSZString(
    var gsensor  : Point3D? = null,
    var battery  : Int?     = null,
): NMEAString() {

    //JNI is calling it with "qsz" separate variables
    fun jniSetBattery (value:Int, isSet: Boolean){
        this.battery  =  if(isSet) value else null
    }
    fun jniSetGSensor (x: Double,  y: Double,  z: Double,  isSet: Boolean){
        if(isSet) {
            // Reuses the existing Point3D and only creates one on the first set.
            if(this.gsensor == null) this.gsensor = Point3D()
            this.gsensor?.set(x,y,z)
        } else this.gsensor = null
    }

    override fun load(bundle: Bundle, keyPre:String?):Boolean{
        val isOK = super.load(bundle, keyPre) // !!!!!! if NMEAString implementation changes, all detived classes has to be adjusted
        // Fields are read only when the base load succeeds; otherwise both are cleared.
        if(isOK){
            // gsensor is non-null after a successful load even if save skipped it as null.
            this.gsensor = Point3D()
            this.gsensor?.load(bundle, getBundleKey("gsr_",keyPre))
            this.battery  = getNullableInt(getBundleKey("bat_", keyPre), bundle, 0)
        } else {
            this.gsensor = null
            this.battery = null
        }
        return isOK
    }
    override fun save(bundle: Bundle, keyPre:String?):Bundle{
        super.save(bundle, keyPre) // !!!!!! if NMEAString implementation changes, all detived classes has to be adjusted
        this.gsensor?.save(bundle, getBundleKey("gsr_",keyPre))
        this.battery?.let {bundle.putInt(getBundleKey("bat_", keyPre), it)} ;
        return bundle
    }
}
