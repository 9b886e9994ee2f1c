package de.eltarix.lib.utils.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import app.color.i_2;
import app.color.p_2;

import de.eltarix.lib.tracelog.Logger;

import e.k_2;

import i3.b_2;

import kotlinx.coroutines.job.w_2;

public final class AlertBox {

    private b_2 m_DlgBuilder;

    public AlertBox createMsg(Context actCtx, int msgIcon, String msgTitle,
                              String msgText )
    {
        b_2 builder = new b_2(actCtx, msgIcon);
            builder.o(msgTitle);
            builder.k(msgText);
            // positive "OK" button that just closes the dialog
            k_2 params = (k_2) builder.m;
            params.g = params.a.getText(android.R.string.ok);
            params.h = (DialogInterface dialog, int which) -> dialog.cancel();
            this.m_DlgBuilder = builder;
        return this;
    }

    /**
     * Call after createMsg; without a builder the icon is loaded but dropped. Any exception is
     * only logged and this is still returned, so chained calls go on.
     */
    public AlertBox setIcon(Context actCtx, int iconId, int colorId) {
        try {
            Drawable icon = i_2.a(actCtx.getResources(), iconId, null);
            if(icon!=null) {
                // A negative colorId leaves the drawable untinted.
                if (colorId >= 0) {                                       // BUGCHK if copy of drawable required
                    icon = w_2.J(icon);
                    e0.b_2.g(icon, p_2.b(actCtx.getResources(), colorId));
                }
                if(this.m_DlgBuilder!=null)
                    this.m_DlgBuilder.j(icon);
            }
        } catch (Exception e) {
            Logger.INSTANCE.ex(e);
        }
        return this;
    }

    /**
     * Does nothing unless createMsg has run.
     */
    public void showDlg() {
        if(this.m_DlgBuilder!=null)
            this.m_DlgBuilder.g();
    }
}
