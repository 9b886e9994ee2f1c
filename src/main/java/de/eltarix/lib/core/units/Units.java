/*
 * Converts lengths between meters and two foot units, and speeds among four velocity units. Length
 * conversions always go through meters: meterToUnit divides by the unit's size in meters and
 * unitToMeter multiplies by it. convertVelo picks one method per destination unit, and each of
 * those switches on the source unit and returns the value unchanged when source and destination
 * are the same. The static methods forward to the single Companion instance.
 */
package de.eltarix.lib.core.units;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Intrinsics;

//==============================================================================================
//
// Class "Units"
//
//==============================================================================================

public final class Units {
   public enum Length {
      Meter,                  // == 1.0m (default)
      Foot,                   // == 0.3048m
      FootUS                  // == 0.3048006096012192m
   }

   public enum Velocity {
      MeterPerSec,            // == 1.0   m/s (default)
      KmPerHour,              // = 0.277777778
      MilesPerHour,           // = 0.44704
      Knots                   // = 0,514444444
   }

   /**
    * Meters per international foot and per US survey foot.
    */
   private static final double FOOT_TO_METER = 0.3048;
   private static final double FTUS_TO_METER = 0.3048006096012192;

   /**
    * Kilometers per statute mile and per nautical mile, used for miles per hour and knots.
    */
   private static final double MILE_TO_KM = 1.609344;
   private static final double SEAMILE_TO_KM = 1.85201;

   public static final Companion Companion = new Companion();

   // Static forms for Kotlin callers (Units.meterToUnit, Units.convertVelo).
   public static double meterToUnit(Length dstUnit, double srcVal) { return Companion.meterToUnit(dstUnit, srcVal); }
   /**
    * Only meterToUnit and convertVelo have static forms; the other conversions are reached through
    * Companion.
    */
   public static double convertVelo(Velocity srcUnit, double srcVal, Velocity dstUnit) { return Companion.convertVelo(srcUnit, srcVal, dstUnit); }

   public static final class Companion {
      private Companion() {
      }

      //----------
      // Conversion: Meter <--> Sub-unit of alt
      //----------

      public final double meterToUnit(Length dstUnit, double srcVal) {
         Intrinsics.checkNotNullParameter(dstUnit, "destUnit");
         // Meter falls to the default and is returned unchanged; 3.048 m to Foot gives 3.048 /
         // 0.3048 = 10.0.
         switch (dstUnit) {
            case Foot:
               return srcVal / FOOT_TO_METER;
            case FootUS:
               return srcVal / FTUS_TO_METER;
            default:
               return srcVal;
         }
      }

      public final double unitToMeter(Length srcUnit, double srcVal) {
         Intrinsics.checkNotNullParameter(srcUnit, "srcUnit");
         // Example: 10 ft to meters gives 10 * 0.3048 = 3.048.
         switch (srcUnit) {
            case Foot:
               return srcVal * FOOT_TO_METER;
            case FootUS:
               return srcVal * FTUS_TO_METER;
            default:
               return srcVal;
         }
      }

      //----------
      // Conversion: velocities
      //----------

      public final double veloToMeterPerSec(Velocity srcUnit, double srcVal) {
         Intrinsics.checkNotNullParameter(srcUnit, "srcUnit");
         // Each case converts to km/h first, then divides by 3.6; 36 km/h gives 10 m/s, and 1 knot
         // gives 1.85201 / 3.6 ≈ 0.5145 m/s.
         switch (srcUnit) {
            case KmPerHour:
               return srcVal / 3.6;
            case MilesPerHour:
               return (srcVal * MILE_TO_KM) / 3.6;
            case Knots:
               return (srcVal * SEAMILE_TO_KM) / 3.6;
            default:
               return srcVal;
         }
      }

      public final double veloToKmPerHour(Velocity srcUnit, double srcVal) {
         Intrinsics.checkNotNullParameter(srcUnit, "srcUnit");
         switch (srcUnit) {
            case MeterPerSec:
               // Example: 10 m/s * 3.6 = 36 km/h.
               return srcVal * 3.6;
            case MilesPerHour:
               return srcVal * MILE_TO_KM;
            case Knots:
               return srcVal * SEAMILE_TO_KM;
            default:
               return srcVal;
         }
      }

      public final double veloToMilesPerHour(Velocity srcUnit, double srcVal) {
         Intrinsics.checkNotNullParameter(srcUnit, "srcUnit");
         switch (srcUnit) {
            case MeterPerSec:
               // Example: 10 m/s gives (10 / 1.609344) * 3.6 ≈ 22.37 mph.
               return (srcVal / MILE_TO_KM) * 3.6;
            case KmPerHour:
               return srcVal / MILE_TO_KM;
            case Knots:
               return (srcVal * SEAMILE_TO_KM) / MILE_TO_KM;
            default:
               return srcVal;
         }
      }

      public final double veloToKnots(Velocity srcUnit, double srcVal) {
         Intrinsics.checkNotNullParameter(srcUnit, "srcUnit");
         switch (srcUnit) {
            case MeterPerSec:
               // Example: 10 m/s gives (10 / 1.85201) * 3.6 ≈ 19.44 knots.
               return (srcVal / SEAMILE_TO_KM) * 3.6;
            case KmPerHour:
               return srcVal / SEAMILE_TO_KM;
            case MilesPerHour:
               // Example: 1 mph gives (1 / 1.85201) * 1.609344 ≈ 0.869 knots.
               return (srcVal / SEAMILE_TO_KM) * MILE_TO_KM;
            default:
               return srcVal;
         }
      }

      public final double convertVelo(Velocity srcUnit, double srcVal, Velocity dstUnit) {
         Intrinsics.checkNotNullParameter(srcUnit, "srcUnit");
         Intrinsics.checkNotNullParameter(dstUnit, "destUnit");
         // Dispatches on the destination unit; the four cases cover every Velocity constant, so
         // the default throw is only reached if that enum gains a constant.
         switch (dstUnit) {
            case MeterPerSec:
               return veloToMeterPerSec(srcUnit, srcVal);
            case KmPerHour:
               return veloToKmPerHour(srcUnit, srcVal);
            case MilesPerHour:
               return veloToMilesPerHour(srcUnit, srcVal);
            case Knots:
               return veloToKnots(srcUnit, srcVal);
            default:
               throw new NoWhenBranchMatchedException();
         }
      }
   }
}
