/*
 * Click listener that forwards a click from the position page to its host StatusActivity, picking
 * the preference target by the action code.
 */
package status.ui;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import de.eltarix.ppmcommander.status.model.StatusActivity;

import app.prefs.PrefsTarget;

/**
 * Opens the transform (action 0) or display preferences from the position page.
 */
public final class StatusActionClickListener implements View.OnClickListener {
    public final int action;
    public final StatusFragment fragment;

    public StatusActionClickListener(StatusFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // getActivity is null once the fragment is detached; the instanceof test then fails and
        // the click is ignored, as it is for any other kind of host.
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof StatusActivity statusActivity) {
            statusActivity.openPrefsPage(action == 0 ? PrefsTarget.Transform : PrefsTarget.Display);
        }
    }
}
