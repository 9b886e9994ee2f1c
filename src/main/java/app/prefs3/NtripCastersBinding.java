package app.prefs3;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * View binding of the layout dlg_ntrip_casters.
 */
public final class NtripCastersBinding {
    public final LinearLayout root;
    public final ListView lvwList;
    public final ProgressBar pgbProgress;

    public NtripCastersBinding(LinearLayout root, ListView lvwList, ProgressBar pgbProgress) {
        this.root = root;
        this.lvwList = lvwList;
        this.pgbProgress = pgbProgress;
    }
}
