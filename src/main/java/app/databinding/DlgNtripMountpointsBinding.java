/*
 * Bundles the root, list, progress bar and server text view of the mountpoint dialog as final
 * references.
 */
package app.databinding;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Views of the NTRIP mountpoint list dialog (dlg_ntrip_mountpoints).
 */
public final class DlgNtripMountpointsBinding {
    public final LinearLayout root;
    public final ListView listView;
    public final ProgressBar progressBar;
    public final TextView txvNtripServer;

    /**
     * Stores the four views unchecked, so a null argument leaves its field null.
     */
    public DlgNtripMountpointsBinding(LinearLayout root, ListView listView, ProgressBar progressBar,
            TextView txvNtripServer) {
        this.root = root;
        this.listView = listView;
        this.progressBar = progressBar;
        this.txvNtripServer = txvNtripServer;
    }
}
