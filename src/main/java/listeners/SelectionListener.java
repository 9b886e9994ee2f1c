/*
 * Handles a tap on an item of the status screen's drawer menu. The drawer is closed first for
 * every item. The item id then decides between stopping the app service and removing the task, or
 * opening one settings page through the activity.
 */
package listeners;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import app.prefs.PrefsTarget;
import binding.StatusBinding;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.status.model.StatusActivity;

/**
 * Drawer menu of the status screen (kind 4): closes the drawer, then opens the chosen settings
 * page or exits the app as the notification's exit action does.
 */
public final class SelectionListener implements NavigationView.OnNavigationItemSelectedListener {
    public final StatusActivity activity;
    public final int kind;
    public final StatusBinding binding;

    public SelectionListener(StatusActivity activity, int kind, StatusBinding binding) {
        this.activity = activity;
        this.kind = kind;
        this.binding = binding;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        ((DrawerLayout) binding.drawer).closeDrawer(GravityCompat.START);
        int id = item.getItemId();
        if (id == R.id.mnuAppExit) {
            activity.stopAppService();
            activity.finishAndRemoveTask();
        } else {
            // Four menu ids map to their own settings targets, and any other id falls back to
            // PrefsTarget.Main.
            activity.openPrefsPage(id == R.id.mnuPrefsInput ? PrefsTarget.Input : id == R.id.mnuPrefsNtrip ? PrefsTarget.Ntrip
                    : id == R.id.mnuPrefsTransform ? PrefsTarget.Transform : id == R.id.mnuPrefsDisplay ? PrefsTarget.Display
                    : PrefsTarget.Main);
        }
        // Returning false leaves the tapped item unchecked in the NavigationView, so the drawer
        // keeps no selection.
        return false;
    }
}
