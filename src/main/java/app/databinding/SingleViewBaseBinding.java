/*
 * Base for single-view bindings; it reorders its arguments for ViewDataBinding and declares zero
 * observable local fields.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class SingleViewBaseBinding extends ViewDataBinding {
    public SingleViewBaseBinding(View view, Object obj) {
        super(obj, view, 0);
    }
}
