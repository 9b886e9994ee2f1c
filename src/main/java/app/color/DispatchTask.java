/*
 * Runs one of three deferred actions chosen by kind, using the target and argument fixed at
 * construction. Kind 0 passes the argument to ColorSupport.update, kind 1 hands it to the side
 * sheet behavior along with its view, and any other kind delivers it to the view model as a
 * master-data change. The target must have the type its kind casts to.
 */
package app.color;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

import app.util.ColorSupport;
import de.eltarix.lib.mvvm.model.BaseViewModel;
import de.eltarix.lib.mvvm.model.MasterModel;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int argument;

    public DispatchTask(Object target, int argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int argument = this.argument;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((ColorSupport) target).update(argument);
                return;
            case 1:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) target;
                View view = (View) sideSheetBehavior.A.get();
                // A null view makes a kind 1 task do nothing.
                if (view != null) {
                    sideSheetBehavior.y(view, argument, false);
                    return;
                }
                return;
            default:
                MasterModel.deliverMasterDataChanged((BaseViewModel) target, argument);
                return;
        }
    }
}
