package app.store;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.io.File;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.prefs3.BleSettingsFragment;
import status.ui.NmeaLogFragment;
import app.prefs.AppSettings;

/**
 * Callback whose behaviour is chosen by kind. The meaning of receiver, payload and extra depends
 * on the kind, so each branch casts them to its own types.
 */
public final class MultiTaskLambda extends Lambda implements Function1 {
    public final int kind;
    public final Object receiver;
    public final Object payload;
    public final Object extra;

    public MultiTaskLambda(int kind, Object receiver, Object payload, Object extra) {
        super(1);
        this.kind = kind;
        this.receiver = receiver;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Kind 1 answers the BLE unpair question, kind 2 shares an NMEA log. The locals swap names:
     * receiver is read into payload and extra into handler.
     */
    @Override
    public final Object invoke(Object val) {
        Unit u = Unit.INSTANCE;
        int dispatch = this.kind;
        Object handler = this.extra;
        Object state = this.payload;
        Object payload = this.receiver;
        switch (dispatch) {
            case 1:
                // Only a true result stores empty strings as the paired values and then refreshes
                // the summary.
                if ((Boolean) val) {
                    AppSettings appSettings = (AppSettings) payload;
                    appSettings.saveBtlePaired((PrefsActivity) state, "", "");
                    ((BleSettingsFragment) handler).updateSelectedSummary();
                }
                return u;
            case 2:
                // val indexes the name list, so "track1" gives logDir/track1.log. A bad index
                // throws here, outside the try below.
                int i = ((Number) val).intValue();
                NmeaLogFragment nmeaLogFragment = (NmeaLogFragment) payload;
                File f = new File(nmeaLogFragment.model.logDir, ((List<String>) state).get(i) + ".log");
                FragmentActivity activity = (FragmentActivity) handler;
                Intrinsics.checkNotNullExpressionValue(activity, "$acty");
                File shareFile = new File(f.getAbsolutePath());
                // Any failure while building or starting the share chooser is logged and
                // swallowed.
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    String shareTitle = nmeaLogFragment.getString(R.string.share_nmea);
                    Intrinsics.checkNotNullExpressionValue(shareTitle, "getString(...)");
                    Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", shareFile);
                    sharingIntent.setType("*/*");
                    sharingIntent.putExtra("android.intent.extra.STREAM", fileUri);
                    sharingIntent.putExtra("android.intent.extra.SUBJECT",
                            nmeaLogFragment.getString(R.string.app_name) + " - " + shareTitle);
                    nmeaLogFragment.startActivity(Intent.createChooser(sharingIntent, shareTitle));
                } catch (Exception e) {
                    Logger.INSTANCE.ex(e);
                }
                return u;
            default:
                return u;
        }
    }
}
