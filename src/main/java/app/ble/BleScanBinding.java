/*
 * Groups the start and stop buttons, result list and progress bar of a scan dialog in one
 * immutable object. The constructor only stores the references it gets, so the caller decides
 * which view fills each slot.
 */
package app.ble;

import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Views of the BT-LE scan dialog (dlg_ble_scan), looked up by the page that shows it.
 */
public final class BleScanBinding {
    public final ConstraintLayout root;
    public final AppCompatButton btnStart;
    public final AppCompatButton btnStop;
    public final ListView lvwScanList;
    public final ProgressBar pgbProgress;

    /**
     * No argument is checked for null, so a null view simply stays null in its field.
     */
    public BleScanBinding(ConstraintLayout root, AppCompatButton btnStart, AppCompatButton btnStop,
            ListView lvwScanList, ProgressBar pgbProgress) {
        this.root = root;
        this.btnStart = btnStart;
        this.btnStop = btnStop;
        this.lvwScanList = lvwScanList;
        this.pgbProgress = pgbProgress;
    }
}
