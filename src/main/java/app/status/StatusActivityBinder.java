package app.status;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigationrail.NavigationRailView;

import app.gnss.AppModel;
import app.layout.NavigationBinding;
import app.ui.StatusBinding;
import b.b_2;
import b.c_2;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.status.model.StatusActivity;
import i0.f_2;
import app.settings.k_2;

/**
 * Callback target for the status screen: reloads the application data and resets the navigation
 * selection once a result arrives.
 */
public final class StatusActivityBinder implements k_2, c_2, f_2 {
    public final StatusActivity activity;

    public StatusActivityBinder(StatusActivity StatusActivity){
        this.activity = StatusActivity;
    }

    @Override
    public void c(Object result) {
        b_2 actionResult = (b_2) result;
        Logger.INSTANCE.d("Result=%d", actionResult.l);

        /* Reload initial application data */
        AppModel model = activity.getController();
        // Settings are reloaded before the trace-log check, so the log file opens only if the
        // reloaded settings ask for it.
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
        StatusBinding binding = activity.getBinding();
        NavigationBinding nav = binding.navigation;
        BottomNavigationView bottom = nav.bottomNav;
        NavigationRailView rail = nav.railNav;
        // The bottom bar wins over the rail when both are present; with neither, the selection
        // step is skipped.
        NavigationBarView navBar = bottom != null ? (NavigationBarView) bottom : rail != null ? (NavigationBarView) rail : null;
        if(navBar != null) {
            // Tab pages map to menu items as 1 position, 2 satellite list, 3 terminal; any other
            // page selects the status item.
            int page = activity.getCurrentTabPage();
            int idNav = R.id.mnuStatus;
            if(page == 2) idNav = R.id.mnuSatList;
            else if(page == 3) idNav = R.id.mnuTerminal;
            else if(page == 1) idNav = R.id.mnuPosition;
            navBar.setSelectedItemId(idNav);
        }
    }

    @Override
    public boolean e() {
        // True only while the controller has no main service.
        return activity.getController().getMainService() == null;
    }
}
