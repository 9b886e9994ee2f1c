package de.eltarix.lib.core.trs;

import de.eltarix.lib.core.errors.ErrorInfo;
import de.eltarix.lib.shared.jni.JniBase;

import kotlin.jvm.internal.Intrinsics;

//==============================================================================================
//
// Class "Waypoints"
//
// Class for handling a waypoint file.
//
// The opened waypoints can be transformed into a reference system and written to a file
// of type Text or GPX.
//
//==============================================================================================

public final class Waypoints extends JniBase {
   public Waypoints() {
      attachJNI(jniCreate());
   }

   @Override
   public void implDestroyJNI(long cppAddress) {
      jniDestroy(cppAddress);
   }

   public enum FileType
   {
      Text,
      GPX
   }

   //##########
   // Load file into memory
   //##########

   public final ErrorInfo openFileWGS84(String path, boolean deletePrevious) {
      Intrinsics.checkNotNullParameter(path, "path");

      if (isAttached()) {
         // deletePrevious is handed to native code unchanged. The native side answers with an
         // integer status.
         int result = jniOpenFileWGS84(getNativeAddress(), path, deletePrevious);
         // 0 means success: no error info
         return result != 0 ? new ErrorInfo(result) : null;
      }
      // When detached, this returns an IsNullJNI error rather than null, so null always means
      // success.
      return new ErrorInfo(ErrorInfo.InternalError.IsNullJNI);
   }

   //##########
   // Coordinate transformation
   //##########

   public final ErrorInfo transformFile(RefSystem refSystem, String outPath, FileType outType) {
      Intrinsics.checkNotNullParameter(refSystem, "refSystem");
      Intrinsics.checkNotNullParameter(outPath, "outPath");
      Intrinsics.checkNotNullParameter(outType, "outType");

      if (isAttached()) {
         // The file type crosses JNI as its ordinal (Text = 0, GPX = 1). Reordering or inserting
         // FileType constants changes what native code receives.
         int result = jniTransformFile(getNativeAddress(), refSystem.getCppAddress$core_lib_release(), outPath, outType.ordinal());
         // As in openFileWGS84, null means success and any non-zero status is wrapped in an
         // ErrorInfo.
         return result != 0 ? new ErrorInfo(result) : null;
      }
      return new ErrorInfo(ErrorInfo.InternalError.IsNullJNI);
   }


   //##########
   // P R I V A T E
   //##########

   private native long jniCreate();
   private native void jniDestroy(long cppAddress);
   private native int jniOpenFileWGS84(long cppAddress, String path, boolean deletePrevious);
   private native int jniTransformFile(long cppAddress, long addrRefSystem, String outPath, int outType);
}
