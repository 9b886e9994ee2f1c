package de.eltarix.lib.core.trs;

import de.eltarix.lib.core.errors.ErrorInfo;
import de.eltarix.lib.shared.jni.JniBase;

import kotlin.jvm.internal.Intrinsics;

//==============================================================================================
//
// Class "RefSystemMgr"
//
// Class for handling reference systems.
//
//==============================================================================================

public final class RefSystemMgr extends JniBase {
   /**
    * Creates its own native manager. Every method below falls back to a neutral value when no
    * native object is attached.
    */
   public RefSystemMgr() {
      attachJNI(jniCreate());
   }

   public final void unloadSystems() {
      if (isAttached()) {
         jniUnloadSystems(getNativeAddress());
      }
   }

   public final ErrorInfo loadSystems(String path) {
      Intrinsics.checkNotNullParameter(path, "path");

      // When detached, this returns an IsNullJNI error object rather than null, so callers always
      // get a result to inspect.
      return isAttached() ? jniLoadSystems(getNativeAddress(), path) : new ErrorInfo(ErrorInfo.InternalError.IsNullJNI);
   }

   public final ErrorInfo loadAddOnSystems(String path) {
      Intrinsics.checkNotNullParameter(path, "path");

      // Works like loadSystems but for add-on files. The path is passed through unchanged.
      return isAttached() ? jniLoadAddOnSystems(getNativeAddress(), path) : new ErrorInfo(ErrorInfo.InternalError.IsNullJNI);
   }

   public final boolean fetchByEPSG(int epsgCode) {
      // Short-circuits to false when detached, without calling native code.
      return isAttached() && jniFetchByEPSG(getNativeAddress(), epsgCode);
   }

   public final boolean saveSystems(String path) {
      Intrinsics.checkNotNullParameter(path, "path");

      return isAttached() && jniSaveSystems(getNativeAddress(), path);
   }

   public final int getSystemCount() {
      // Returns 0 when detached, while the array getters below return null, so callers must test
      // those for null rather than for an empty array.
      return isAttached() ? jniGetSystemCount(getNativeAddress()) : 0;
   }

   /**
    * Get a list of the names of all contained reference systems
    */
   public final String[] getSystemNames() {
      return isAttached() ? jniGetSystemNames(getNativeAddress()) : null;
   }

   /**
    * Get all systems of the specified country
    *
    * @param country  The country (complete name)
    * @return The systems (complete names) or *null*
    */
   public final String[] getSystemsOfCountry(String country) {
      Intrinsics.checkNotNullParameter(country, "country");
      return isAttached() ? jniGetSystemsOfCountry(getNativeAddress(), country) : null;
   }

   /**
    * Get a list of all contained countries
    */
   public final String[] getAllCountries() {
      return isAttached() ? jniGetAllCountries(getNativeAddress()) : null;
   }

   /**
    * Search for a special system
    * If it is found a new system object is returned, otherwise the function returns null.
    *
    * @param completeName The complete name of a reference system
    * @return The system or *null* if it does not exist
    */
   public final RefSystem findSystem(String completeName) {
      Intrinsics.checkNotNullParameter(completeName, "completeName");

      if (isAttached()) {
         // A zero address means no system with that complete name exists.
         long address = jniFindSystem(getNativeAddress(), completeName);

         if (0L != address) {
            // A new wrapper object is created for every successful lookup, even for the same name.
            return new RefSystem(address);
         }
      }
      return null;
   }

   @Override
   public void implDestroyJNI(long cppAddress) {
      jniDestroy(cppAddress);
   }

   //##########
   // P R I V A T E
   //##########

   private native long jniCreate();
   private native void jniDestroy(long cppAddress);
   private native void jniUnloadSystems(long cppAddress);
   private native ErrorInfo jniLoadSystems(long cppAddress, String path);
   private native ErrorInfo jniLoadAddOnSystems(long cppAddress, String path);
   private native boolean jniFetchByEPSG(long cppAddress, int epsgCode);
   private native boolean jniSaveSystems(long cppAddress, String path);

   private native long jniFindSystem(long cppAddress, String completeName);
   private native String[] jniGetSystemNames(long cppAddress);
   private native String[] jniGetSystemsOfCountry(long cppAddress, String country);
   private native String[] jniGetAllCountries(long cppAddress);
   private native int jniGetSystemCount(long cppAddress);
}
