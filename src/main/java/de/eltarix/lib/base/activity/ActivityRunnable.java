/*
 * Packages a deferred service start for an activity so it can be posted or run later as a
 * Runnable. The action code fixed at construction picks which of three BaseActivity static start
 * methods gets the stored activity and intent.
 */
package de.eltarix.lib.base.activity;

import android.content.Intent;

/**
 * Runs one of the BaseActivity intent actions, selected by the action code.
 */
public final class ActivityRunnable implements Runnable {
    public final int action;
    public final BaseActivity activity;
    public final Intent intent;

    public ActivityRunnable(BaseActivity activity, Intent intent, int action) {
        this.action = action;
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                BaseActivity.startServiceViaHelper(this.activity, intent);
                break;
            case 1:
                BaseActivity.startServiceViaHelperAlt(this.activity, intent);
                break;
            // Any code other than 0 or 1, negative ones included, falls back to the direct start.
            default:
                BaseActivity.startServiceDirect(this.activity, intent);
        }
    }
}
