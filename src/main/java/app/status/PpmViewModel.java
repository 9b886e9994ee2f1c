/*
 * Turns a PPM status record into a battery icon, a battery text and a tilt state for the status
 * panel. A null record is ignored, so the earlier values stay on screen. Otherwise the record is
 * stored and each derived value is posted.
 */
package app.status;

import androidx.lifecycle.ViewModel;

import de.eltarix.lib.core.nmea.PPMString;
import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.binding.livedata.LiveTextInfo;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;

public final class PpmViewModel extends ViewModel {

    public final LiveDataField<PpmTiltState> tiltState;
    public final LiveTextInfo batteryText;
    public final LiveDataField<Integer> batteryIcon;
    public final LiveTextInfo tiltText;
    public final LiveDataField<Boolean> warningVisible = new LiveDataField<>();
    public final LiveDataField<Boolean> isExpanded = new LiveDataField<>();
    /**
     * Holds the last non-null record and stays null until the first one arrives.
     */
    public PPMString ppmData;

    // ---------------------------------------------------------- INIT
    public PpmViewModel(StatusMainViewModel mainVm) {
        tiltState = new LiveDataField<>();
        batteryText = new LiveTextInfo();
        batteryIcon = new LiveDataField<>();
        tiltText = new LiveTextInfo();

        Logger.INSTANCE.v("ctor");
    }

    // ---------------------------------------------------------- METHODS
    public final void updateFromPpm(PPMString value, boolean hasFix){

        if(value != null){
            ppmData = value;

            /* Battery icon */
            int resId = value.getBatteryCapa() <= 30 ? R.drawable.ic_battery_10 : value.getBatteryCapa() <= 75 ? R.drawable.ic_battery_50 : R.drawable.ic_battery_full;
            batteryIcon.postValue(resId);

            /* Battery text */
            String text;
            // Zero capacity shows the extra text instead of "0%", and 42 shows "42%".
            if(value.getBatteryCapa() == (byte)0) text = batteryText.getExtraText();
            else{
                text = value.getBatteryCapa() + "%";
            }
            batteryText.postValue(text);

            /* tilt state */
            switch (value.getTiltStatus()){
                case PowerOn: {
                    tiltState.postValue(PpmTiltState.PowerOn);
                    break;
                }
                case Initialize: {
                    // The initialize phase splits on the caller's fix flag: with a fix it posts
                    // Initialze, without one InitNoFix.
                    tiltState.postValue(hasFix ? PpmTiltState.Initialze : PpmTiltState.InitNoFix);
                    break;
                }
                case Active: {
                    tiltState.postValue(PpmTiltState.Active);
                    break;
                }
                // Any other tilt status, including ones added later, is shown as Off.
                default: tiltState.postValue(PpmTiltState.Off);
            }
        }
    }
}
