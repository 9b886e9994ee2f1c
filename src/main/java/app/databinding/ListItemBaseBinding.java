/*
 * Shared base for list-row bindings, telling ViewDataBinding there are zero observable local
 * fields.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class ListItemBaseBinding extends ViewDataBinding {
    public ListItemBaseBinding(Object obj, View view) {
        super(obj, view, 0);
    }
}
