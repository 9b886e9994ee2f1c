/*
 * Sends the app's crash-log output to Firebase Crashlytics: messages become log lines attached to
 * crash reports, and exceptions are recorded as non-fatal reports.
 */
package app.gnss;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.eltarix.lib.tracelog.FbCrashLogger;

import kotlin.jvm.internal.Intrinsics;

/**
 * Crash log implementation that forwards messages and exceptions
 * to Firebase Crashlytics.
 */
public final class FirebaseCrashLog extends FbCrashLogger.FbCrashLogImpl {

   @Override
   public void logExc(@NonNull Exception exc, String msg) {
      // A null message is skipped. Otherwise it is logged with an "[Exception]" prefix before the
      // exception is recorded, so the line comes before the report it explains.
      if (msg != null) {
         FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
         Intrinsics.checkNotNullExpressionValue(crashlytics, "getInstance()");
         crashlytics.log("[Exception] " + msg);
      }
      FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
      Intrinsics.checkNotNullExpressionValue(crashlytics, "getInstance()");
      crashlytics.recordException(exc);
   }

   @Override
   public void logMsg(@NonNull String msg) {
      FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
      Intrinsics.checkNotNullExpressionValue(crashlytics, "getInstance()");
      crashlytics.log(msg);
   }

}
