/*
 * Builds and shows a Material alert dialog through a fluent chain that shares one builder field.
 * createMsg must run first: it creates the builder and stores it. setIcon then optionally loads,
 * tints and attaches a drawable, and showDlg displays the dialog. If createMsg was never called,
 * the builder stays null, so setIcon and showDlg do nothing.
 */
package de.eltarix.lib.utils.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import de.eltarix.lib.tracelog.Logger;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class AlertBox {

    private MaterialAlertDialogBuilder m_DlgBuilder;

    public AlertBox createMsg(Context actCtx, int msgIcon, String msgTitle,
                              String msgText )
    {
        // The second argument goes to the builder's theme-override parameter, not to its icon.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(actCtx, msgIcon);
            builder.setTitle(msgTitle);
            builder.setMessage(msgText);
            // positive "OK" button that just closes the dialog
            builder.setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> dialog.cancel());
            this.m_DlgBuilder = builder;
        return this;
    }

    public AlertBox setIcon(Context actCtx, int iconId, int colorId) {
        try {
            Drawable icon = ResourcesCompat.getDrawable(actCtx.getResources(), iconId, null);
            if(icon!=null) {
                // Only a non-negative colorId tints; a negative one keeps the drawable's own
                // colors.
                if (colorId >= 0) {                                       // BUGCHK if copy of drawable required
                    icon = DrawableCompat.wrap(icon);
                    DrawableCompat.setTint(icon, ResourcesCompat.getColor(actCtx.getResources(), colorId, null));
                }
                if(this.m_DlgBuilder!=null)
                    this.m_DlgBuilder.setIcon(icon);
            }
        } catch (Exception e) {
            // Resource lookup failures are logged and swallowed, so the chain still gets this
            // back.
            Logger.INSTANCE.ex(e);
        }
        return this;
    }

    public void showDlg() {
        if(this.m_DlgBuilder!=null)
            this.m_DlgBuilder.show();
    }
}
