package app.databinding;

import android.view.View;

/**
 * Binds the status page in its wide landscape variant (layout-sw600dp-land/frag_status_main),
 * which holds the same three cards.
 */
public final class FragStatusMainLandBinding extends FragStatusMainBinding {
    public FragStatusMainLandBinding(View root) {
        super(root);
    }
}
