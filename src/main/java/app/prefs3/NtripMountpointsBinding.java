package app.prefs3;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * View binding of the layout dlg_ntrip_mountpoints.
 */
public final class NtripMountpointsBinding {
    public final LinearLayout root;
    public final ListView lvwList;
    public final ProgressBar pgbProgress;
    public final TextView txvNtripServer;

    public NtripMountpointsBinding(LinearLayout root, ListView lvwList, ProgressBar pgbProgress, TextView txvNtripServer) {
        this.root = root;
        this.lvwList = lvwList;
        this.pgbProgress = pgbProgress;
        this.txvNtripServer = txvNtripServer;
    }
}
