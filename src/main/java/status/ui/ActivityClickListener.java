/*
 * Click listener that opens one of two preference pages on the given status activity. The page is
 * chosen by the action code fixed at construction.
 */
package status.ui;

import android.view.View;

import de.eltarix.ppmcommander.status.model.StatusActivity;

import app.prefs.PrefsTarget;

/**
 * Opens the input (action 0) or NTRIP preferences of the given activity.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final int action;
    public final StatusActivity activity;

    public ActivityClickListener(StatusActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                if (activity != null) {
                    activity.openPrefsPage(PrefsTarget.Input);
                }
                break;

            // Any action other than 0 opens the NTRIP page; a null activity makes both branches do
            // nothing.
            default:
                if (activity != null) {
                    activity.openPrefsPage(PrefsTarget.Ntrip);
                }
                break;
        }
    }
}
