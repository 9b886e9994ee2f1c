package app.prefs3;

import android.view.View;
import android.widget.ProgressBar;

import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

/**
 * Button clicks of the BLE scan dialog.
 */
public final class ClickHandler implements View.OnClickListener {

    /** Button kind: 0 starts the scan, else stops it. */
    public final int kindId;

    /** The scan dialog which hosts the buttons. */
    public final ScanStopper m_Hint;

    public ClickHandler(ScanStopper hint, int kindId) {
        this.kindId = kindId;
        m_Hint = hint;
    }

    @Override
    public void onClick(View view) {
        switch (kindId) {
            case 0:
                //show the progress and let the activity start the scan
                ((ProgressBar) m_Hint.m_Binding.pgbProgress).setVisibility(View.VISIBLE);
                // The progress bar is already shown even if the parent fragment or activity is
                // gone and no scan starts.
                BasePrefsFragment parent = (BleSettingsFragment) m_Hint.m_Parent.get();
                if (null != parent) {
                    PrefsActivity activity = parent.getPrefsActivity();
                    if (null != activity) {
                        activity.startBle(false);
                    }
                }
                break;

            // Every kind other than 0 stops the scan.
            default:
                m_Hint.stopScan();
                break;
        }
    }
}
