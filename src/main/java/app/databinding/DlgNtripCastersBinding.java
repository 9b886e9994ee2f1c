/*
 * Bundles the root, list and progress bar of the caster dialog. The constructor keeps the given
 * references as they are, with no null check.
 */
package app.databinding;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * Views of the NTRIP caster list dialog (dlg_ntrip_casters).
 */
public final class DlgNtripCastersBinding {
    public final LinearLayout root;
    public final ListView listView;
    public final ProgressBar progressBar;

    public DlgNtripCastersBinding(LinearLayout root, ListView listView, ProgressBar progressBar) {
        this.root = root;
        this.listView = listView;
        this.progressBar = progressBar;
    }
}
