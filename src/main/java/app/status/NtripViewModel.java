/*
 * Holds the live fields of the NTRIP correction-stream panel and fills them from the input-source
 * settings of the shared app model. The constructor creates every field empty. resetNtrip posts
 * the offline state. updateNtripInfo writes the caster address and the mountpoint text. Where a
 * setting is blank, a field shows its own extra text.
 */
package app.status;

import androidx.lifecycle.ViewModel;

import app.gnss.AppModel;
import app.gnss.AppModels;
import app.prefs.AppSettings;
import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.mvvm.binding.livedata.LiveTextInfo;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class NtripViewModel extends ViewModel {
    public final StatusMainViewModel mainVm;
    public final ArrayList<String> ntripLabels;
    public final LiveTextInfo rtcmText;
    public final LiveTextInfo baseText;
    public final LiveDataField<String> ntripStatus;
    public final LiveDataField<Integer> ntripIcon;
    public final LiveTextInfo ntripLabel;
    public final LiveDataField<Boolean> connected;
    public final LiveDataField<Boolean> ntripEnabled;
    public final LiveTextInfo casterText;
    public final LiveTextInfo mountText;
    public final LiveTextInfo userText;
    public final LiveDataField<Boolean> isExpanded;
    public final AppModel model;

    // ------------------ INIT -------------------------------------------------------------

    public NtripViewModel(StatusMainViewModel mainVm) {
        this.mainVm = mainVm;
        // resetNtrip reads index 0 as the offline status text.
        this.ntripLabels = CollectionsKt.arrayListOf("off","ok","rtk");

        rtcmText = new LiveTextInfo();
        baseText = new LiveTextInfo();
        ntripStatus = new LiveDataField<>();
        ntripIcon = new LiveDataField<>();
        ntripLabel = new LiveTextInfo();
        connected = new LiveDataField<>();
        ntripEnabled = new LiveDataField<>();
        casterText = new LiveTextInfo();
        mountText = new LiveTextInfo();
        userText = new LiveTextInfo();
        isExpanded = new LiveDataField<>();

        // The model is taken from AppModels, and updateNtripInfo reads its inputSources on every
        // call.
        model = AppModels.getAppModel();

        Logger.INSTANCE.v("ctor");
    }

    // ------------------ METHODS -------------------------------------------------------------

    public final void resetNtrip(){
        ntripStatus.postValue(ntripLabels.get(0));
        ntripIcon.postValue(Integer.valueOf(R.drawable.ic_ntrip_offline));
        // For these text fields the extra text is the empty-state value, so a reset shows it
        // instead of the last caster, mountpoint or user.
        casterText.postValue(casterText.getExtraText());
        mountText.postValue(mountText.getExtraText());
        userText.postValue(userText.getExtraText());
        connected.postValue(false);
        ntripEnabled.postValueForce(false);
    }

    public final void updateNtripInfo() {

        /* NTRIP info text */
        AppSettings s = model.inputSources;

        String base = null;
        // A host that is empty or only whitespace shows the extra text and leaves base null.
        if(StringsKt.isBlank(s.getNtripHost())) baseText.postValue(baseText.getExtraText());
        else{
            // The mask prints the port as an unsigned whole number, e.g. "host:2101".
            base = s.getNtripHost() + ":" + (s.getNtripPort() & 0xFFFF);
            baseText.postValue(base);
        }

        /* Mountpoint */
        String mountPoint = !StringsKt.isBlank(s.getNtripMountpoint()) ? rtcmText.getExtraText() + " " + s.getNtripMountpoint() : rtcmText.getExtraText();
        rtcmText.postValue(mountPoint);

    }
}
