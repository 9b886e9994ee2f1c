/*
 * Holds one decoded RBX record: acceleration and rotation-rate vectors, a battery level, a
 * charging flag and PDOP. Native code fills it through the jniSet methods. load and save copy
 * gForce, rotRate and battery to and from a Bundle after the base NMEAString fields.
 */
package de.eltarix.lib.core.nmea

import android.os.Bundle
import de.eltarix.lib.core.coord.Point3D

data class RBXString(
    var gForce        : Point3D? = null,
    var rotRate       : Point3D? = null,
    var battery       : Int?     = null,
    var isCharging    : Boolean? = null,
    var pdop          : Float?  = null,
): NMEAString() {

    /**
     * There is no isSet flag, so this never clears battery or isCharging to null; both are always
     * written together.
     */
    fun jniSetBattery (value:Int, isCharging: Boolean){
        this.battery  =  value
        this.isCharging = isCharging
    }
    fun jniSetGForce (x: Double,  y: Double,  z: Double){
        // The existing Point3D is reused and only created on the first call, so holders of that
        // reference see the new values.
        if(this.gForce == null) this.gForce = Point3D()
        this.gForce?.set(x,y,z)
    }
    fun jniSetPDOP (value: Float, isSet: Boolean) {
        this.pdop  =  if(isSet) value else null
    }
    fun jniSetRotRate (x: Double,  y: Double, z: Double){
        if(this.rotRate == null) this.rotRate = Point3D()
        this.rotRate?.set(x,y,z)
    }

    override fun load(bundle: Bundle, keyPre:String?):Boolean{
        val isOK = super.load(bundle, keyPre) // !!!!!! if NMEAString implementation changes, all detived classes has to be adjusted
        // When the base load fails, all three Bundle-backed fields are cleared so no stale values
        // remain.
        if(isOK){
            this.gForce = Point3D()
            this.rotRate = Point3D()
            this.gForce?.load(bundle, getBundleKey("gfc_",keyPre))
            this.rotRate?.load(bundle, getBundleKey("rot_",keyPre))
            this.battery  = getNullableInt(getBundleKey("bat_", keyPre), bundle, 0)
        } else {
            this.gForce = null
            this.rotRate = null
            this.battery  = null
        }
        return isOK
    }
    override fun save(bundle: Bundle, keyPre:String?):Bundle{
        super.save(bundle, keyPre) // !!!!!! if NMEAString implementation changes, all detived classes has to be adjusted
        // The keys gfc_, rot_ and bat_ must match those used in load.
        this.gForce?.save(bundle, getBundleKey("gfc_",keyPre))
        this.rotRate?.save(bundle, getBundleKey("rot_",keyPre))
        this.battery?.let {bundle.putInt(getBundleKey("bat_", keyPre), it)} ;
        return bundle
    }
}
