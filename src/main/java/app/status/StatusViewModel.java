/*
 * Converts connection settings and NMEA sentences (GGA, GSA, GST, GSV, HDT) into texts and icons
 * for the status page. Each update method accepts null. Most fields then fall back to their extra
 * text, but the fix text uses label 0 and the tenth-second text becomes empty. updateStatusText
 * copies the local-time flag and time format from the settings, and updateFromGga uses them. Until
 * it runs, times show as 24-hour UTC. Both GGA and GSV write the used-satellite text, but GGA only
 * while that field is unset.
 */
package app.status;

import androidx.lifecycle.ViewModel;

import app.gnss.AppModel;
import app.gnss.AppModels;
import app.prefs.AppSettings;
import app.prefs.InputSource;
import app.prefs.TimeFormat;
import de.eltarix.lib.core.nmea.GGAString;
import de.eltarix.lib.core.nmea.GSAString;
import de.eltarix.lib.core.nmea.GSTString;
import de.eltarix.lib.core.nmea.GSVString;
import de.eltarix.lib.core.nmea.HDTString;
import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.binding.livedata.LiveTextInfo;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.lib.utils.time.SimpleTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.collections.CollectionsKt;

public final class StatusViewModel extends ViewModel {
    /**
     * Used as the separator between the connection type and its description in the status text.
     */
    public String placeholder = "-";
    /**
     * Both lists start as zeros and empty strings. Whatever fills them must keep five entries,
     * since updateFromGga reads indexes 0 to 4: none, GPS, DGPS-class, RTK float and RTK fixed.
     */
    public final ArrayList<Integer> qualityIcons;
    public final ArrayList<String> qualityLabels;
    /**
     * Defaults to HMS24 with UTC until updateStatusText copies the settings.
     */
    public TimeFormat timeFormat;
    public boolean localTime;

    public final LiveDataField<String> statusText;
    public final LiveTextInfo timeText;
    public final LiveDataField<String> tenthSecText;
    public final LiveTextInfo headingText;
    public final LiveTextInfo dgpsAgeText;
    public final LiveTextInfo pdopText;
    public final LiveTextInfo satsUsedText;
    public final LiveTextInfo satsViewText;
    public final LiveDataField<String> fixText;
    public final LiveTextInfo qualityText;
    public final LiveDataField<Integer> fixIcon;
    public final LiveTextInfo deviationAltText;
    public final LiveTextInfo deviationPosText;
    public final AppModel model;

    // ------------------ INIT -------------------------------------------------------------

    public StatusViewModel(StatusMainViewModel mainVm) {
        this.qualityIcons = CollectionsKt.arrayListOf(0,0,0,0,0);
        this.qualityLabels = CollectionsKt.arrayListOf("","","","","");
        this.timeFormat = TimeFormat.HMS24;

        statusText = new LiveDataField<>();
        timeText = new LiveTextInfo();
        tenthSecText = new LiveDataField<>();
        headingText = new LiveTextInfo();
        dgpsAgeText = new LiveTextInfo();
        pdopText = new LiveTextInfo();
        satsUsedText = new LiveTextInfo();
        satsViewText = new LiveTextInfo();
        fixText = new LiveDataField<>();
        qualityText = new LiveTextInfo();
        fixIcon = new LiveDataField<>();
        deviationAltText = new LiveTextInfo();
        deviationPosText = new LiveTextInfo();

        model = AppModels.getAppModel();

        Logger.INSTANCE.v("ctor");
    }

    // ------------------ METHODS -------------------------------------------------------------
    public static String formatDistance(float value){

        // The decimals are chosen on the uncapped value, and the printed value is capped at 99.
        // For example, 0.0345 gives "±0.03m", 5.27 gives "±5.3m", 10.0 gives "±10.0m" and 150
        // gives "±99m".
        String format = value > 10.0 ? "%.0f" : value > 1.0 ? "%.1f" : "%.2f";
        format = "\u00b1" + format + "m";

        String result = String.format(Locale.US, format, Math.min(value, 99.0f));

        return result;
    }

    public final void updateStatusText(){

        AppSettings settings = model.inputSources;
        localTime = settings.isTimeLocal();
        timeFormat = settings.getTimeFormat();

        /* Action and device description */
        String format = settings.getConnectionType() == InputSource.Unknown ? settings.getConnectionType().toString() : (String) settings.getFieldValues().get(settings.getConnectionType().ordinal());
        String connection = settings.describeConnection();
        // An empty description shows only the type label. Otherwise the text is label, " - ",
        // description.
        boolean connected = connection.length() > 0;
        String value = connected ? format + " " + placeholder + " " + connection : format;

        statusText.postValue(value);
    }

    public final void updateFromGga(GGAString value){

        GGAString.Companion companion = GGAString.Companion;

        /* Quality and qualityText */
        String quality = companion.getQualityText(value != null ? value.getGpsQuality() : null, true);
        qualityText.postValue(quality);

        /* Fix text */
        GGAString.Quality gpsQuality = value != null ? value.getGpsQuality() : null;
        // GpsFix maps to label 1, DGPS, PPS and WAAS to 2, RTK float to 3 and RTK fixed to 4. Null
        // or any other quality maps to 0.
        String fix = gpsQuality == GGAString.Quality.GpsFix ? qualityLabels.get(1) : gpsQuality == GGAString.Quality.DGpsFix || gpsQuality == GGAString.Quality.PpsFix || gpsQuality == GGAString.Quality.Waas ? qualityLabels.get(2) : gpsQuality == GGAString.Quality.RtkFixed ? qualityLabels.get(4) : gpsQuality == GGAString.Quality.RtkFloat ? qualityLabels.get(3) : qualityLabels.get(0);
        fixText.postValue(fix);

        /* Indicator icon */
        GGAString.Quality gpsQuality2 = value != null ? value.getGpsQuality() : null;
        // The icon index follows the same mapping as the labels, so a DGPS fix picks qualityIcons
        // entry 2.
        int icon = gpsQuality2 == null ? 0 : gpsQuality2 == GGAString.Quality.GpsFix ? 1 : gpsQuality2 != GGAString.Quality.DGpsFix && gpsQuality2 != GGAString.Quality.PpsFix && gpsQuality2 != GGAString.Quality.Waas ? gpsQuality2 == GGAString.Quality.RtkFloat ? 3 : gpsQuality2 == GGAString.Quality.RtkFixed ? 4 : 0 : 2;
        fixIcon.postValue(qualityIcons.get(icon));

        /* DGPS age/correction */
        String text;
        Float dgpsAge = value != null ? value.getDgpsAge() : null;
        // A present age is formatted with the field's own format value in the US locale, so
        // decimals always use a dot.
        if(dgpsAge == null) text = dgpsAgeText.getExtraText();
        else{
            String format = dgpsAgeText.getFormatValue();
            text = String.format(Locale.US, format, dgpsAge);
        }
        dgpsAgeText.postValue(text);

        /* Satellites used */
        if(satsUsedText.isUnset() && value != null){

            Short satCount = value.getUsedSatCount();
            if(satCount != null) {
                String satText = String.valueOf(satCount);
                satsUsedText.postValue(satText);
            }
        }

        /* Fill time text */
        String timeText = null;
        SimpleTime value2 = value != null ? value.getUtcTime() : null;
        if(value2 == null) timeText = this.timeText.getExtraText();
        else {
            // Builds zero-padded UTC time from the sentence, so 9, 5 and 3 become "09:05:03".
            timeText = "%02d:%02d:%02d";
            timeText = String.format(Locale.US, timeText, value2.getHour(), value2.getMinute(), value2.getSecond());

            /* Reformat time if required */
            if (!localTime && TimeFormat.HMS24 == timeFormat) {
                /* Reformatting of time is not required */

            } else {
                /* Reformatting of time is required */
                try {
                    String commonFormat = "HH:mm:ss";
                    String format;
                    // The choice depends on the declaration order of TimeFormat, so reordering
                    // that enum changes the output. Ordinal 1 gives 12-hour time with seconds, 2
                    // gives 24-hour time without seconds, 3 gives 12-hour time without seconds,
                    // and anything else keeps 24-hour time with seconds.
                    switch (timeFormat.ordinal()) {
                        case 3: {
                            format = "hh:mm a";
                            break;
                        }
                        case 2: {
                            format = "HH:mm";
                            break;
                        }
                        case 1: {
                            format = "hh:mm:ss a";
                            break;
                        }
                        default: {
                            format = commonFormat;
                            break;
                        }
                    }

                    /* Retrieve local date */
                    SimpleDateFormat displayFormat = new SimpleDateFormat(commonFormat, Locale.US);
                    // The text is parsed as a UTC time on the epoch date, so the resulting instant
                    // matches the receiver's clock.
                    displayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date parsed = displayFormat.parse(timeText);
                    if(parsed != null) {

                        /* Convert from UTC to local time if desired */
                        if(localTime) displayFormat.setTimeZone(TimeZone.getDefault());

                        /* Fill result */
                        displayFormat.applyPattern(format);
                        // With the HM12 pattern, 14:00:00 prints as "02:00 PM".
                        timeText = displayFormat.format(parsed);
                    }
                } catch (Exception ex) {
                    // On any failure the 24-hour UTC text built above is posted unchanged.
                    Logger.INSTANCE.ex(ex);
                }
            }
        }

        this.timeText.postValue(timeText);

        /* tenth second, only for formats showing seconds */
        String tenthText = "";
        if(value2 != null) {
            // The tenth digit is shown only when it is non-zero and the format shows seconds. A
            // tenth of 0 gives an empty text.
            if(value2.getTenthSec() != 0 && TimeFormat.HM12 != timeFormat && TimeFormat.HM24 != timeFormat) tenthText = String.valueOf(value2.getTenthSec());
        }
        tenthSecText.postValue(tenthText);
    }

    public final void updateFromGsa(GSAString value){

        /* PDOP */
        String text;
        Float pdop = value != null ? value.getPdop() : null;
        // A missing PDOP shows the extra text. A present one uses the field's format in the US
        // locale.
        if(pdop == null) text = pdopText.getExtraText();
        else{
            String format = pdopText.getFormatValue();
            text = String.format(Locale.US, format, pdop);
        }
        pdopText.postValue(text);
    }

    public final void updateFromGst(GSTString value){

        /* Deviation position */
        Float deviationPos = value != null ? value.getDeviationPos() : null;
        // Both deviations go through formatDistance, so they share its decimals and the 99 m cap.
        String text = deviationPos == null ? deviationPosText.getExtraText() : formatDistance(deviationPos.floatValue());
        deviationPosText.postValue(text);

        /* Deviation altitude */
        Float deviationAlt = value != null ? value.getDeviationAlt() : null;
        String text2 = deviationAlt == null ? deviationAltText.getExtraText() : formatDistance(deviationAlt.floatValue());
        deviationAltText.postValue(text2);
    }

    public final void updateFromGsv(GSVString value){

        /* Satellites in use */
        Short usedSatCount = value != null ? value.getUsedSatCount() : null;
        // Unlike GGA, GSV always overwrites the used count, and null resets it to the extra text.
        if(usedSatCount == null) satsUsedText.postValue(satsUsedText.getExtraText());
        else {
            satsUsedText.postValue(usedSatCount.toString());
        }

        /* Satellites in view */
        Short viewSatCount = value != null ? value.getViewSatCount() : null;
        if(viewSatCount == null) satsViewText.postValue(satsViewText.getExtraText());
        else{
            satsViewText.postValue(viewSatCount.toString());
        }
    }

    public final void updateFromHdt(HDTString value){

        String text;
        Float heading = value != null ? value.getHeading() : null;
        // A missing heading shows the extra text. A present one uses the field's format in the US
        // locale.
        if(heading == null) text = headingText.getExtraText();
        else{
            String format = headingText.getFormatValue();
            text = String.format(Locale.US, format, heading);
        }
        headingText.postValue(text);
    }

}
