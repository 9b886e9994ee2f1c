/*
 * Links the status activity to three callbacks: its navigation bar, the result of an activity it
 * launched, and the splash screen. When a launched activity returns, the binder reloads the
 * settings and opens the trace log if enabled. It then announces master-data type 2, refreshes the
 * subtitle, starts GNSS and reselects the nav item of the current page. Nav selections map menu
 * ids to pages. The splash stays while the controller has no main service.
 */
package app.status;

import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.splashscreen.SplashScreen;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigationrail.NavigationRailView;

import app.gnss.AppModel;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.status.model.StatusActivity;
import mainframe.MainFrameBinding;

public final class StatusActivityBinder implements NavigationBarView.OnItemSelectedListener,
        ActivityResultCallback<ActivityResult>, SplashScreen.KeepOnScreenCondition {
    public final StatusActivity activity;

    public StatusActivityBinder(StatusActivity StatusActivity){
        this.activity = StatusActivity;
    }

    @Override
    public void onActivityResult(ActivityResult actionResult) {
        // The reload below runs whatever the result code is.
        Logger.INSTANCE.d("Result=%d", actionResult.getResultCode());

        /* Reload initial application data */
        AppModel model = activity.getController();
        // Settings must be loaded first, so that the trace-log check and the master-data listeners
        // see the new values.
        model.inputSources.load(activity);
        if(model.inputSources.isTraceLog()) {
            model.openLogFile();
        }

        /* Inform viewModel about the new MasterData */
        model.fireMasterDataUpdate(2);

        /* Refresh screen */
        activity.updateLicenceSubtitle();

        /* Start connection */
        activity.startGnss();

        /* Reset the selected bottom/rail item */
        MainFrameBinding nav = activity.m_Binding.frame;
        BottomNavigationView bottom = nav.bottomNav;
        NavigationRailView rail = nav.navRail;
        // The bottom bar is used if present, else the rail. With neither, the reselection is
        // skipped.
        NavigationBarView navBar = bottom != null ? (NavigationBarView) bottom : rail != null ? (NavigationBarView) rail : null;
        if(navBar != null) {
            int page = activity.getCurrentTabPage();
            int idNav = R.id.mnuStatus;
            // Page 2 maps to the sat list, 3 to the terminal and 1 to position. Any other page, 0
            // included, maps to the status item.
            if(page == 2) idNav = R.id.mnuSatList;
            else if(page == 3) idNav = R.id.mnuTerminal;
            else if(page == 1) idNav = R.id.mnuPosition;
            navBar.setSelectedItemId(idNav);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Menu items map to the pages as the reset above does; any other item selects the status page.
        int id = item.getItemId();
        activity.selectTabPage(id == R.id.mnuPosition ? PageId.Position : id == R.id.mnuSatList ? PageId.SatList
                : id == R.id.mnuTerminal ? PageId.Terminal : PageId.Status);
        // Returning true lets the navigation bar show the tapped item as selected.
        return true;
    }

    @Override
    public boolean shouldKeepOnScreen() {
        // The splash screen asks this before drawing, so it stays up until the controller has
        // created its main service.
        return activity.getController().getMainService() == null;
    }
}
