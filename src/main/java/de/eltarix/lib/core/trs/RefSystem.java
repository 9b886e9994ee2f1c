/*
 * Wraps one native reference-system object reached through the handle kept by JniBase, and
 * converts coordinates between that system and WGS84. Each getter and transform checks isAttached
 * first, so a detached instance answers null or a failed result instead of calling native code.
 * Each transform creates an empty result coordinate, has native code fill it, and sets an error
 * code on it when the native call fails or there is no handle.
 */
package de.eltarix.lib.core.trs;

import de.eltarix.lib.core.coord.CoordLocal;
import de.eltarix.lib.core.coord.CoordWGS84;
import de.eltarix.lib.shared.jni.JniBase;

import kotlin.jvm.internal.Intrinsics;

//==============================================================================================
//
// Class "RefSystem"
//
// Class for handling a single coordinate reference system.
// It also provides methods to convert coordinates between the "System" and the WGS84.
//
// Usage:
// A system instance has to be retrieved from the RefSystemMgr.
//
//==============================================================================================

public final class RefSystem extends JniBase {
    /**
     * RefSystemMgr.findSystem only calls this with a nonzero address returned by native code.
     */
    public RefSystem(long cppAddress) {
        attachJNI(cppAddress);
    }

    /**
     * Exposes the native handle so that Waypoints.transformFile can pass this system to its own
     * native call.
     */
    public final long getCppAddress$core_lib_release() {
        return getNativeAddress();
    }

    public final String getCountry() {
        return isAttached() ? jniGetCountry(getNativeAddress()) : null;
    }

    public final String getName() {
        return isAttached() ? jniGetName(getNativeAddress()) : null;
    }

    @Override
    public void implDestroyJNI(long cppAddress) {
        // Releases the native object behind the given handle through the matching native call.
        jniDestroy(cppAddress);
    }

    //##########
    // Transformation of coordinates (between 'Local System' and 'WGS84')
    //##########

    public final CoordWGS84 transformInverse(CoordLocal coord) {
        // The method never returns null: on failure the caller gets a coordinate carrying an error
        // code.
        Intrinsics.checkNotNullParameter(coord, "coord");

        CoordWGS84 wgs84 = new CoordWGS84();
        boolean ok = isAttached() ? jniTransformInverse(getNativeAddress(), coord.getEasting(), coord.getNorthing(), coord.getAltitude(), wgs84) : false;

        if (!ok) {
            // Both transforms use the same error code for a native failure and for a detached
            // instance.
            wgs84.setErrorCode(-1073741822);
        }

        return wgs84;
    }

    public final CoordLocal transformNormal(CoordWGS84 wgs84) {
        Intrinsics.checkNotNullParameter(wgs84, "wgs84");

        CoordLocal coord = new CoordLocal();
        boolean ok = false;

        if (isAttached()) {
            long cppAdr = getNativeAddress();
            double latitude = wgs84.getLatitude();
            double longitude = wgs84.getLongitude();
            Double altitude = wgs84.getAltitude();
            // A WGS84 point without altitude is transformed with a height of 0.0.
            double height = altitude != null ? altitude.doubleValue() : 0.0;

            ok = jniTransformNormal(cppAdr, latitude, longitude, height, coord);
        }

        if (!ok) {
            coord.setErrorCode(-1073741822);
        }

        return coord;
    }

    //##########
    // P R I V A T E
    //##########

    private native String jniGetCountry(long cppAddress);
    private native String jniGetName(long cppAddress);
    private native void jniDestroy(long cppAddress);
    private native boolean jniTransformInverse(long cppAddress, double easting, double northing, double height, CoordWGS84 result);
    private native boolean jniTransformNormal(long cppAddress, double latitude, double longitude, double height, CoordLocal result);
}
