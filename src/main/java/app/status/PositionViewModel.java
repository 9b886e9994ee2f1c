/*
 * Turns NMEA position data from the shared session into display text for a position screen. init
 * loads localized labels and format strings into the LiveTextInfo fields, registers this object as
 * status and update listener on session.settingsStore, and then draws the current data once; close
 * unregisters both listeners. A PTL update goes to updateLocalCoords and every other NMEA type
 * goes to updateWgs84Position. Master-data change type 2 rebuilds the fields that come from the
 * settings, and a device source change resets every field to its placeholder. Each displayed value
 * is posted through postValue, with numbers formatted in Locale.US.
 */
package app.status;

import android.content.Context;
import android.content.res.Resources;

import de.eltarix.lib.core.coord.Angle;
import de.eltarix.lib.core.coord.CoordLocal;
import de.eltarix.lib.core.coord.CoordWGS84;
import de.eltarix.lib.core.enums.DeviceEnums;
import de.eltarix.lib.core.enums.RtcmEnums;
import de.eltarix.lib.core.errors.ErrorInfo;
import de.eltarix.lib.core.nmea.GGAString;
import de.eltarix.lib.core.nmea.NMEAModel;
import de.eltarix.lib.core.nmea.NMEAString;
import de.eltarix.lib.core.nmea.NMEAUnion;
import de.eltarix.lib.core.nmea.PTLString;
import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.binding.livedata.LiveTextInfo;
import de.eltarix.lib.mvvm.model.TabFragmentViewModel;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;

import app.gnss.AppModel;
import app.gnss.AppModels;
import app.prefs.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PositionViewModel extends TabFragmentViewModel implements NMEAModel.INMEAUpdate, NMEAModel.INMEAStatus {
    /**
     * Holds five labels indexed by FixMode ordinal, empty until init fills the Off, XYZ, XY, Z and
     * System slots from resources. updateStatus and onNMEADeviceSource read the list by ordinal,
     * so a FixMode ordinal outside 0–4 would throw IndexOutOfBoundsException.
     */
    public final ArrayList fixModeLabels = CollectionsKt.arrayListOf("", "", "", "", "");
    public final LiveTextInfo qualityInfo = new LiveTextInfo();
    public final LiveTextInfo latitudeInfo = new LiveTextInfo();
    public final LiveTextInfo longitudeInfo = new LiveTextInfo();
    public final LiveTextInfo orthometricHeightInfo = new LiveTextInfo();
    public final LiveTextInfo ellipsoidHeightInfo = new LiveTextInfo();
    public final LiveTextInfo eastingInfo = new LiveTextInfo();
    public final LiveTextInfo northingInfo = new LiveTextInfo();
    public final LiveTextInfo altitudeInfo = new LiveTextInfo();
    /**
     * Is TRUE while updateLocalCoords is showing a PTL error, and FALSE after a good or absent PTL
     * sentence or after a device source change.
     */
    public final LiveDataField ptlErrorFlag = new LiveDataField<>();
    public final LiveTextInfo projectionInfo = new LiveTextInfo();
    public final LiveTextInfo offlineInfo = new LiveTextInfo();
    public final LiveTextInfo fixModeInfo = new LiveTextInfo();
    public final LiveTextInfo sigmaVectorInfo = new LiveTextInfo();
    public final LiveTextInfo sigmaInfo = new LiveTextInfo();
    /**
     * Supplies inputSources (the display settings) and settingsStore (the NMEA model used for
     * listener registration and the current data snapshot).
     */
    public final AppModel session;

    public PositionViewModel() {
        this.session = AppModels.getAppModel();
        Logger.INSTANCE.d("ctor");
    }

    /**
     * Handles three cases in order: a PTL error, then no PTL sentence, then a valid PTL
     * coordinate. The error case returns early, before the flag would be cleared.
     */
    public final void updateLocalCoords(NMEAUnion union) {
        ErrorInfo ptlErrorMsg = union != null ? union.getPTLErrorMsg() : null;
        if (ptlErrorMsg != null) {
            // this error code shows its text in place of the easting
            if (ptlErrorMsg.getErrorCode() == -1056763886) {
                this.eastingInfo.postValue(ptlErrorMsg.getErrorText());
                this.northingInfo.postValue("");
            } else {
                // For any other error code, the easting slot keeps its extra text, which init sets
                // to the trans_error label, and the error text moves to the northing slot.
                this.eastingInfo.postValue(this.eastingInfo.getExtraText());
                this.northingInfo.postValue(ptlErrorMsg.getErrorText());
            }
            this.altitudeInfo.postValue("");
            this.ptlErrorFlag.postValue(Boolean.TRUE);
            return;
        }
        PTLString ptl = union != null ? union.getPtl() : null;
        // The flag is cleared here, after the error check, so both the no-PTL case and the valid
        // case reset it.
        this.ptlErrorFlag.postValue(Boolean.FALSE);
        if (ptl == null) {
            this.eastingInfo.postValue("");
            this.northingInfo.postValue("");
            this.altitudeInfo.postValue("");
            return;
        }
        CoordLocal eastingCoord = ptl.getCoord();
        // Each axis calls getCoord again, and a null coordinate formats as 0.0. With the "%.3f m"
        // format set in init, an easting of 512345.6789 posts "512345.679 m" and a null coord
        // posts "0.000 m".
        String eastingText = String.format(Locale.US, this.eastingInfo.getFormatValue(), Arrays.copyOf(new Object[]{Double.valueOf(eastingCoord != null ? eastingCoord.getEasting() : 0.0d)}, 1));
        Intrinsics.checkNotNullExpressionValue(eastingText, "format(locale, this, *args)");
        this.eastingInfo.postValue(eastingText);
        CoordLocal northingCoord = ptl.getCoord();
        String northingText = String.format(Locale.US, this.northingInfo.getFormatValue(), Arrays.copyOf(new Object[]{Double.valueOf(northingCoord != null ? northingCoord.getNorthing() : 0.0d)}, 1));
        Intrinsics.checkNotNullExpressionValue(northingText, "format(locale, this, *args)");
        this.northingInfo.postValue(northingText);
        CoordLocal altitudeCoord = ptl.getCoord();
        String altitudeText = String.format(Locale.US, this.altitudeInfo.getFormatValue(), Arrays.copyOf(new Object[]{Double.valueOf(altitudeCoord != null ? altitudeCoord.getAltitude() : 0.0d)}, 1));
        Intrinsics.checkNotNullExpressionValue(altitudeText, "format(locale, this, *args)");
        this.altitudeInfo.postValue(altitudeText);
    }

    /**
     * Draws latitude, longitude and both heights from the GGA sentence, then always posts the GPS
     * quality line, even when there is no position.
     */
    public final void updateWgs84Position(NMEAUnion union) {
        CoordWGS84 position = null;
        GGAString gga = union != null ? union.getGga() : null;
        if (gga != null) {
            position = gga.getPosition();
        }
        if (position == null) {
            // With no GGA or no position, each of the four fields falls back to its extra text:
            // the invalid-latitude and invalid-longitude labels, and "n/a" for both heights.
            this.latitudeInfo.postValue(this.latitudeInfo.getExtraText());
            this.longitudeInfo.postValue(this.longitudeInfo.getExtraText());
            this.orthometricHeightInfo.postValue(this.orthometricHeightInfo.getExtraText());
            this.ellipsoidHeightInfo.postValue(this.ellipsoidHeightInfo.getExtraText());
        } else {
            Angle.FmtUnit fmtUnit = this.session.inputSources.wgs84Units;
            // number of decimals for the chosen angle unit
            int decimals = 3;
            // The decimals depend on the unit: DegMinSec keeps 3, DegMin uses 5 and Degree uses 6.
            // Any other constant throws NoWhenBranchMatchedException.
            switch (fmtUnit) {
                case DegMinSec:
                    break;
                case DegMin:
                    decimals = 5;
                    break;
                case Degree:
                    decimals = 6;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            // The stored position is in radians (Angle.System.Rad) and is formatted in the chosen
            // unit, with the latitude or longitude sign style.
            this.latitudeInfo.postValue(new Angle(position.getLatitude(), Angle.System.Rad).getFormatted(fmtUnit, decimals, Angle.FmtSign.Latitude));
            this.longitudeInfo.postValue(new Angle(position.getLongitude(), Angle.System.Rad).getFormatted(fmtUnit, decimals, Angle.FmtSign.Longitude));
            // Without an altitude, both height fields show their n/a text even though latitude and
            // longitude were drawn.
            Double altitude = position.getAltitude();
            if (altitude == null) {
                this.orthometricHeightInfo.postValue(this.orthometricHeightInfo.getExtraText());
                this.ellipsoidHeightInfo.postValue(this.ellipsoidHeightInfo.getExtraText());
            } else {
                double altitudeValue = altitude.doubleValue();
                LiveTextInfo heightInfo = this.ellipsoidHeightInfo;
                Locale locale = Locale.US;
                Object[] args = new Object[1];
                // union cannot be null here, because position was read from union.getGga().
                GGAString ggaData = union.getGga();
                Float geoidHeight = ggaData != null ? ggaData.getGeoidHeight() : null;
                // The ellipsoid height is the altitude plus the GGA geoid height, and a missing
                // geoid height counts as 0. For example, an altitude of 120.5 and a geoid height
                // of 47.3 give about 167.8, posted as "167.800 m".
                args[0] = Double.valueOf(altitudeValue + (geoidHeight != null ? geoidHeight.floatValue() : 0.0f));
                String ellipsoidText = String.format(locale, heightInfo.getFormatValue(), Arrays.copyOf(args, 1));
                Intrinsics.checkNotNullExpressionValue(ellipsoidText, "format(locale, this, *args)");
                this.ellipsoidHeightInfo.postValue(ellipsoidText);
                // The orthometric height is the raw GGA altitude, with no geoid correction.
                String orthometricText = String.format(locale, this.orthometricHeightInfo.getFormatValue(), Arrays.copyOf(new Object[]{Double.valueOf(altitudeValue)}, 1));
                Intrinsics.checkNotNullExpressionValue(orthometricText, "format(locale, this, *args)");
                this.orthometricHeightInfo.postValue(orthometricText);
            }
        }
        // The quality line is built even when union or GGA is null; in that case a null quality is
        // passed to getQualityText.
        GGAString qualityGga = union != null ? union.getGga() : null;
        GGAString.Quality quality = qualityGga != null ? qualityGga.getGpsQuality() : null;
        String qualityText = GGAString.Companion.getQualityText(quality, true);
        LiveTextInfo info = this.qualityInfo;
        // The posted text is the gps_quality label, then ": ", then the quality text.
        info.postValue(info.getExtraText() + ": " + qualityText);
    }

    @Override
    public void close() {
        Logger.INSTANCE.fe();
        // Removes both listeners that init registered, before super.close runs.
        NMEAModel nmeaModel = this.session.settingsStore;
        nmeaModel.unregisterStatusListener(this);
        nmeaModel.unregisterUpdateListener(this);
        super.close();
    }

    @Override
    public void onMasterDataChanged(int type) {
        // Only type 2 refreshes the settings-based fields; every other type is ignored.
        if (2 == type) {
            updateStatus();
        }
    }

    @Override
    public void onNMEADeviceData(int first, int second, int third) {
    }

    @Override
    public void onNMEAMissing(Map map) {
        // Only checks that the map is not null, and throws if it is; missing sentences are not
        // shown.
        Intrinsics.checkNotNullParameter(map, "missing");
    }

    /**
     * Rebuilds the fix-mode, offline, projection, antenna height and offset fields from
     * inputSources. It needs init to have filled fixModeLabels and the extra texts first.
     */
    public final void updateStatus() {
        AppSettings appSettings = this.session.inputSources;
        String str = (String) this.fixModeLabels.get(appSettings.fixMode.ordinal());
        // With fix mode Off and geoid use on, the geoid label replaces the Off label. With any
        // other mode and geoid use on, the geoid label is appended, giving for example "<XY label>
        // & <geoid label>". With geoid use off, the mode label is shown as it is.
        if (appSettings.fixMode == RtcmEnums.FixMode.Off) {
            if (appSettings.geoidUse) {
                str = this.fixModeInfo.getExtraText();
            }
        } else if (appSettings.geoidUse) {
            str = str + " & " + this.fixModeInfo.getExtraText();
        }
        // The transformation reference system is shown only when transLocalUse is set; otherwise
        // the projection-off label is shown.
        String refSystem = appSettings.transLocalUse ? appSettings.transRefSystem : this.projectionInfo.getExtraText();
        this.fixModeInfo.postValue(str);
        this.offlineInfo.postValue(this.offlineInfo.getExtraText());
        this.projectionInfo.postValue(refSystem);
        // Shows the antenna height with three decimals and no space before "m"; for example, 1.5
        // posts "1.500m".
        this.sigmaInfo.postValue(String.format(Locale.US, "%.3fm", appSettings.antennaHeight));
        // When offsetUse is set, the three offsets are shown with three decimals each; for
        // example, 0.1, -0.25 and 2 post "0.100m -0.250m 2.000m". Otherwise the dash text is
        // shown.
        this.sigmaVectorInfo.postValue(appSettings.offsetUse ? String.format(Locale.US, "%.3fm %.3fm %.3fm", appSettings.offsetX, appSettings.offsetY, appSettings.offsetZ) : this.sigmaVectorInfo.getExtraText());
    }

    @Override
    public boolean init(Context context) {
        Intrinsics.checkNotNullParameter(context, "actCtx");
        // When super.init returns true, this method returns true at once, without loading labels
        // or registering listeners. Full setup runs only when super.init returns false, and this
        // method then returns false as well.
        if (super.init(context)) {
            return true;
        }
        Logger.INSTANCE.d("initialize::VM");
        Resources resources = context.getResources();
        String offText = resources.getString(R.string.trans_off);
        Intrinsics.checkNotNullExpressionValue(offText, "getString(...)");
        // Each label is stored at its FixMode's ordinal, which is the same index updateStatus and
        // onNMEADeviceSource use to read it back.
        this.fixModeLabels.set(RtcmEnums.FixMode.Off.ordinal(), offText);
        String xyzText = resources.getString(R.string.trans_xyz);
        Intrinsics.checkNotNullExpressionValue(xyzText, "getString(...)");
        this.fixModeLabels.set(RtcmEnums.FixMode.XYZ.ordinal(), xyzText);
        String xyText = resources.getString(R.string.trans_xy);
        Intrinsics.checkNotNullExpressionValue(xyText, "getString(...)");
        this.fixModeLabels.set(RtcmEnums.FixMode.XY.ordinal(), xyText);
        String zText = resources.getString(R.string.trans_z);
        Intrinsics.checkNotNullExpressionValue(zText, "getString(...)");
        this.fixModeLabels.set(RtcmEnums.FixMode.Z.ordinal(), zText);
        String refSysText = resources.getString(R.string.trans_refsys);
        Intrinsics.checkNotNullExpressionValue(refSysText, "getString(...)");
        this.fixModeLabels.set(RtcmEnums.FixMode.System.ordinal(), refSysText);
        String qualityText = resources.getString(R.string.gps_quality);
        Intrinsics.checkNotNullExpressionValue(qualityText, "getString(...)");
        this.qualityInfo.setExtraText(qualityText);
        String latitudeText = resources.getString(R.string.pos_inv_lat);
        Intrinsics.checkNotNullExpressionValue(latitudeText, "getString(...)");
        this.latitudeInfo.setExtraText(latitudeText);
        String longitudeText = resources.getString(R.string.pos_inv_long);
        Intrinsics.checkNotNullExpressionValue(longitudeText, "getString(...)");
        this.longitudeInfo.setExtraText(longitudeText);
        // Both heights, easting, northing and altitude use "%.3f m". The extra texts set next are
        // the fallbacks posted when a value is missing.
        this.orthometricHeightInfo.setFormatValue("%.3f m");
        String orthometricNaText = resources.getString(R.string.na);
        Intrinsics.checkNotNullExpressionValue(orthometricNaText, "getString(...)");
        this.orthometricHeightInfo.setExtraText(orthometricNaText);
        this.ellipsoidHeightInfo.setFormatValue("%.3f m");
        String ellipsoidNaText = resources.getString(R.string.na);
        Intrinsics.checkNotNullExpressionValue(ellipsoidNaText, "getString(...)");
        this.ellipsoidHeightInfo.setExtraText(ellipsoidNaText);
        this.eastingInfo.setFormatValue("%.3f m");
        // The easting fallback is the trans_error label, which updateLocalCoords posts for PTL
        // errors other than the special code.
        String transErrorText = resources.getString(R.string.trans_error);
        Intrinsics.checkNotNullExpressionValue(transErrorText, "getString(...)");
        this.eastingInfo.setExtraText(transErrorText);
        this.northingInfo.setFormatValue("%.3f m");
        this.altitudeInfo.setFormatValue("%.3f m");
        String projectionOffText = resources.getString(R.string.pos_local_proj_off);
        Intrinsics.checkNotNullExpressionValue(projectionOffText, "getString(...)");
        this.projectionInfo.setExtraText(projectionOffText);
        String offlineText = resources.getString(R.string.offline);
        Intrinsics.checkNotNullExpressionValue(offlineText, "getString(...)");
        this.offlineInfo.setExtraText(offlineText);
        String geoidText = resources.getString(R.string.pref_trans_online_geoidz);
        Intrinsics.checkNotNullExpressionValue(geoidText, "getString(...)");
        this.fixModeInfo.setExtraText(geoidText);
        String sigmaVectorDash = resources.getString(R.string.mdash);
        Intrinsics.checkNotNullExpressionValue(sigmaVectorDash, "getString(...)");
        this.sigmaVectorInfo.setExtraText(sigmaVectorDash);
        String sigmaDash = resources.getString(R.string.mdash);
        Intrinsics.checkNotNullExpressionValue(sigmaDash, "getString(...)");
        this.sigmaInfo.setExtraText(sigmaDash);
        // The listeners are registered first; then the current NMEA snapshot is drawn once, and
        // the status fields are filled, so the screen shows values before the next update arrives.
        NMEAModel nmeaModel = this.session.settingsStore;
        nmeaModel.registerStatusListener(this);
        nmeaModel.registerUpdateListener(this);
        NMEAUnion nmeaData = this.session.settingsStore.getNmeaData();
        updateWgs84Position(nmeaData);
        updateLocalCoords(nmeaData);
        updateStatus();
        return false;
    }

    @Override
    public void onNMEADeviceSource(DeviceEnums.Source source, DeviceEnums.Source prevSource) {
        Intrinsics.checkNotNullParameter(source, "nmeaSource");
        Intrinsics.checkNotNullParameter(prevSource, "prevSource");
        Logger.INSTANCE.d(prevSource + " => " + source);
        LiveTextInfo quality = this.qualityInfo;
        // The quality field gets only its label here, without the ": " suffix that
        // updateWgs84Position adds.
        quality.postValue(quality.getExtraText());
        LiveTextInfo latitude = this.latitudeInfo;
        latitude.postValue(latitude.getExtraText());
        LiveTextInfo longitude = this.longitudeInfo;
        longitude.postValue(longitude.getExtraText());
        LiveTextInfo orthometricHeight = this.orthometricHeightInfo;
        orthometricHeight.postValue(orthometricHeight.getExtraText());
        LiveTextInfo ellipsoidHeight = this.ellipsoidHeightInfo;
        ellipsoidHeight.postValue(ellipsoidHeight.getExtraText());
        this.eastingInfo.postValue("");
        this.northingInfo.postValue("");
        this.altitudeInfo.postValue("");
        this.ptlErrorFlag.postValue(Boolean.FALSE);
        LiveTextInfo projection = this.projectionInfo;
        projection.postValue(projection.getExtraText());
        LiveTextInfo offline = this.offlineInfo;
        offline.postValue(offline.getExtraText());
        // The fix-mode field gets the Off label from fixModeLabels, not its own extra text, which
        // holds the geoid label.
        this.fixModeInfo.postValue((String) this.fixModeLabels.get(RtcmEnums.FixMode.Off.ordinal()));
        LiveTextInfo sigmaVector = this.sigmaVectorInfo;
        sigmaVector.postValue(sigmaVector.getExtraText());
        LiveTextInfo sigma = this.sigmaInfo;
        sigma.postValue(sigma.getExtraText());
    }

    @Override
    public void onNMEAChanged(NMEAUnion union, NMEAString.NmeaType nmeaType) {
        Intrinsics.checkNotNullParameter(union, "nmeaData");
        Intrinsics.checkNotNullParameter(nmeaType, "recent");
        // Only the Ptl type updates the local coordinates. Every other type, GGA or not, re-reads
        // the GGA data from the union through updateWgs84Position.
        if (NMEAString.NmeaType.Ptl == nmeaType) {
            updateLocalCoords(union);
        } else {
            updateWgs84Position(union);
        }
    }
}
