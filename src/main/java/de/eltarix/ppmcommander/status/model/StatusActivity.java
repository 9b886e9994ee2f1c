/*
 * Runs the main screen: a drawer layout whose frame holds a toolbar, a fragment container and a
 * bottom navigation bar or navigation rail, with the status pages swapped into the container by
 * index. registerRootView installs the splash screen and builds m_Binding, which onCreate then
 * needs to wire the tab, toolbar and drawer listeners. An EXIT_APP extra, at creation or through
 * onNewIntent, stops the app service and ends the task instead. openPrefsPage starts PrefsActivity
 * on a chosen page through the launcher registered in the constructor, and updateLicenceSubtitle
 * shows the licence state in the toolbar.
 */
package de.eltarix.ppmcommander.status.model;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.navigationrail.NavigationRailView;

import de.eltarix.lib.base.activity.BaseActivity;
import de.eltarix.lib.base.fragment.BaseTabFragment;
import de.eltarix.lib.mvvm.model.TabActivityViewModel;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.main.MainSvc;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import app.dialog.GnssActivity;
import app.gnss.AppModel;
import app.prefs.InputSource;
import app.prefs.PrefsTarget;
import app.prefs3.FunctionObserver;
import app.settings.DrawerCallback;
import app.status.PageId;
import app.status.StatusActivityBinder;
import app.status.TabCounterViewModel;
import app.store.ListenerLambda;
import status.ui.NmeaLogFragment;
import status.ui.SatListFragment;
import status.ui.StatusFragment;
import status.ui.StatusMainFragment;

import binding.StatusBinding;
import listeners.SelectionListener;
import mainframe.MainFrameBinding;

import kotlin.NoWhenBranchMatchedException;

/**
 * Main activity that shows the status pages as tab pages and opens the settings activity.
 */
public final class StatusActivity extends GnssActivity {

    /**
     * Launches the settings activity.
     */
    public final ActivityResultLauncher<Intent> resultLauncher;

    /**
     * Filled by registerRootView; onCreate, updateLicenceSubtitle and the listeners use it without
     * a null check.
     */
    public StatusBinding m_Binding;

    public StatusActivity() {
        super(BaseActivity.BackAction.CloseActivity);

        // Registered in the constructor because androidx accepts activity-result registrations
        // only before the activity is started; the settings activity's result goes to the
        // StatusActivityBinder given here.
        ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new StatusActivityBinder(this));
        resultLauncher = launcher;
    }

    @Override
    public final TabActivityViewModel getTabActivityViewModel() {
        // A ViewModelProvider scoped to this activity returns the same TabCounterViewModel on
        // every call, so the counter and page history survive configuration changes.
        return (TabActivityViewModel) new ViewModelProvider(this).get(TabCounterViewModel.class);
    }

    @Override
    public final void registerRootView() {
        // The splash screen is installed before setContentView further down; the library uses the
        // API 31 variant on newer devices.
        SplashScreen splashScreenApi = SplashScreen.installSplashScreen(this);
        // The splash screen must be installed before setContentView below; the condition object
        // passed here decides how long it stays visible.
        splashScreenApi.setKeepOnScreenCondition(new StatusActivityBinder(this));

        // Inflate the content view and register its view binding.
        View view = getLayoutInflater().inflate(R.layout.activity_main, null, false);
        // Lookup works in two layers: first the frame inside the root view, then the toolbar and
        // fragment container inside the frame. A missing frame or navDrawer is reported against
        // the root's resources through the labelled break, and a missing toolbar or container is
        // reported from inside the frame block. bottomNav and navRail are looked up without a null
        // check, so either may be absent.
        int missingId = R.id.actMainFrame;
        View frame = ViewBindings.findChildViewById(view, R.id.actMainFrame);
        findViews:
        {
            if (frame != null) {
                int missingFrameId = R.id.appBar;
                Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(frame, R.id.appBar);
                if (toolbar != null) {
                    BottomNavigationView bottomNav = (BottomNavigationView) ViewBindings.findChildViewById(frame, R.id.bnvBottomNav);
                    missingFrameId = R.id.fragContainer;
                    FragmentContainerView fragContainer = (FragmentContainerView) ViewBindings.findChildViewById(frame, R.id.fragContainer);
                    if (fragContainer != null) {
                        NavigationRailView navRail = (NavigationRailView) ViewBindings.findChildViewById(frame, R.id.nrvBottomNav);
                        MainFrameBinding frameBinding = new MainFrameBinding((ConstraintLayout) frame, toolbar, bottomNav, fragContainer, navRail);
                        // The root view itself is the drawer, which is why it is passed to
                        // StatusBinding twice, as root and as drawer.
                        DrawerLayout layout = (DrawerLayout) view;
                        NavigationView navDrawer = (NavigationView) ViewBindings.findChildViewById(view, R.id.navDrawer);
                        if (navDrawer != null) {
                            m_Binding = new StatusBinding(layout, frameBinding, layout, navDrawer);
                            this.setContentView((DrawerLayout) m_Binding.root);
                            return;
                        }
                        missingId = R.id.navDrawer;
                        break findViews;
                    }
                }
                String resourceName = frame.getResources().getResourceName(missingFrameId);
                throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Builds a new fragment for the page's ordinal (0 to 3) and replaces the container content
     * with it; any other ordinal throws, and reordering PageId remaps the fragments.
     */
    public final void showPage(PageId pageId) {
        Logger.INSTANCE.d("pageId: " + pageId);

        BaseTabFragment fragment;

        switch (pageId.ordinal()) {
            case 0:
                fragment = new StatusMainFragment();
                break;
            case 1:
                fragment = new StatusFragment();
                break;
            case 2:
                fragment = new SatListFragment();
                break;
            case 3:
                fragment = new NmeaLogFragment();
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        FragmentManager fm = this.getSupportFragmentManager();
        // Replace the page
        fm.beginTransaction().setReorderingAllowed(true).replace(R.id.fragContainer, fragment).commit();
    }

    /**
     * Tab index reported by showStartPage; switchToPreviousPage treats index 0 as the start page
     * and closes the activity there.
     */
    public static final int INITIAL_PAGE;

    static {
        INITIAL_PAGE = 0;
    }


    /**
     * The base onCreate runs first so that m_Binding is in place before the navigation wiring
     * below. The counter observer is bound to this activity's lifecycle, so LiveData drops it when
     * the activity is destroyed.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TabActivityViewModel counterModel = getTabActivityViewModel();
        TabCounterViewModel model = (TabCounterViewModel)((counterModel instanceof TabCounterViewModel) ?
                counterModel : null);
        if (model != null) {
            LiveData<Integer> counter = model.counter;
            if (counter != null) {
                ListenerLambda listener = new ListenerLambda(this, 4);
                FunctionObserver observer = new FunctionObserver(1, listener);
                counter.observe(this, observer);
            }
        }

        Intent intent = this.getIntent();
        // Exits only when the extra is present and true. The service is stopped, RESULT_OK is
        // set and the task is removed, and none of the navigation listeners are registered.
        boolean doExit = !(intent != null && intent.hasExtra("de.eltarix.ppmcommander.EXIT_APP")) ?
                false : intent.getBooleanExtra("de.eltarix.ppmcommander.EXIT_APP", false);
        if (doExit) {
            this.stopAppService();
            this.setResult(RESULT_OK);
            this.finishAndRemoveTask();
        } else {
            // Register a listener for the tab navigation.
            MainFrameBinding nv = m_Binding.frame;
            // The bottom bar takes precedence, and the rail is used only when the layout has no
            // bottom bar; with neither, no tab listener is set.
            NavigationBarView navHost = nv.bottomNav != null ? nv.bottomNav : nv.navRail;
            if (navHost != null) {
                navHost.setOnItemSelectedListener(new StatusActivityBinder(this));
            }

            // Register a listener for the toolbar navigation.
            nv = m_Binding.frame;
            // The toolbar's navigation button opens the drawer from the start edge instead of
            // going back.
            nv.appBar.setNavigationOnClickListener((view) -> m_Binding.drawer.openDrawer(GravityCompat.START));

            ((DrawerLayout) m_Binding.drawer).addDrawerListener(new DrawerCallback(m_Binding, 1));

            // Register a listener for the drawer menu.
            ((NavigationView) m_Binding.navDrawer).setNavigationItemSelectedListener(new SelectionListener(this, 4, m_Binding));
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Logger.INSTANCE.fe();

        // Repeats onCreate's exit check for an intent delivered to the running instance; a missing
        // or false extra passes the intent to the base class unchanged.
        boolean doExit = !(intent != null && intent.hasExtra("de.eltarix.ppmcommander.EXIT_APP")) ?
                false : intent.getBooleanExtra("de.eltarix.ppmcommander.EXIT_APP", false);
        if (doExit) {
            this.stopAppService();
            this.setResult(RESULT_OK);
            this.finishAndRemoveTask();
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public final void onStop() {
        // Only the on-board GPS reader is stopped when the activity leaves the foreground, and
        // other input sources keep running; without a running service there is nothing to stop.
        if (InputSource.OnBoardGPS == this.getController().inputSources.getConnectionType()) {
            Logger.INSTANCE.d("Stop OnBoardGPS reader");

            AppModel app = this.getController();
            MainSvc main_svc = app.getMainService();
            if (main_svc != null) {
                // Stop the connection and the related reader.
                main_svc.shutdownDevices();
            }
        }

        super.onStop();
    }

    /**
     * Opens the settings activity on the requested page.
     *
     * @param page
     *  The requested {@link PrefsTarget page} to show.
     */
    public final void openPrefsPage(PrefsTarget page) {
        Intent intent = new Intent(this, PrefsActivity.class);
        // PrefsActivity maps the values 1 to 4 to the Input, NTRIP, Transform and Display pages
        // and anything else to the main page, so the PrefsTarget order must match those numbers;
        // for example, ordinal 2 opens the NTRIP page.
        intent.putExtra("de.eltarix.ppmcommander.SETTINGS_SHOW_PAGE", page.ordinal());
        this.resultLauncher.launch(intent);
    }

    /**
     * Select the given tab page via the tab view model.
     */
    public final void selectTabPage(PageId tabPage) {
        // Does nothing if the view model is not a TabCounterViewModel.
        TabActivityViewModel model = this.getTabActivityViewModel();
        if (model instanceof TabCounterViewModel) {
            ((TabCounterViewModel) model).switchToPage(tabPage.ordinal());
        }
    }

    /**
     * Update the licence related sub-title according to the current licence type.
     */
    public final void updateLicenceSubtitle() {
        Toolbar menuBar = this.m_Binding.frame.appBar;

        AppModel app = this.getController();

        String resSubTitle;
        // Checks run in the order pro, demo, then locked or basic, so a pro licence wins even if
        // the demo check would also be true; without a licence object the basic subtitle is shown.
        if (app.isProLicence()) {
            resSubTitle = this.getString(R.string.licence_pro);
        } else if (app.isDemoLicence()) {
            // The demo string is formatted with the remaining licence time from
            // getLicenceExpiresIn.
            resSubTitle = this.getString(R.string.licence_demo, app.getLicenceExpiresIn());
        } else {
            boolean allowSettings = true;
            if (app.licence != null) {
                allowSettings = !app.licence.isLocked();
            }

            if (allowSettings) {
                resSubTitle = this.getString(R.string.licence_basic);
            } else {
                resSubTitle = this.getString(R.string.licence_locked);
            }
        }
        menuBar.setSubtitle(resSubTitle);
    }

    /**
     * Sets the subtitle before showing the first page, so the toolbar is complete when the status
     * page appears.
     */
    @Override
    public final int showStartPage(Bundle savedInstanceState) {
        // Show the licence state and the status page.
        updateLicenceSubtitle();

        showPage(PageId.Status);

        return INITIAL_PAGE;
    }

    @Override
    public final boolean switchToPage(int tabPage) {
        // Is the requested page already/still active?
        if (this.getCurrentTabPage() == tabPage) {
            // Re-selecting the active tab returns false without rebuilding its fragment.
            Logger.INSTANCE.d("Page " + tabPage + " is already active");
            return false;
        }
        // Is the requested page within the list?
        PageId[] pages = PageId.values();
        // Example: index 3 shows NmeaLogFragment; a negative index or one past the last PageId is
        // logged and rejected.
        if (0 <= tabPage && tabPage < pages.length) {
            // Show the requested page.
            showPage(pages[tabPage]);
        } else {
            Logger.INSTANCE.e("Page " + tabPage + " is out-of-range");
            return false;
        }
        return true;
    }

    @Override
    public final boolean switchToPreviousPage() {
        // On page 0 the activity finishes and false is returned. Otherwise the view model's result
        // is returned, or false if the model has another type, and in that case the activity stays
        // open.
        boolean allowPageReturn = (this.getCurrentTabPage() != 0);

        // Switch from the current page to the previous page?
        if (allowPageReturn) {
            TabActivityViewModel tabModel = this.getTabActivityViewModel();
            TabCounterViewModel model = (TabCounterViewModel)((tabModel instanceof TabCounterViewModel) ?
                    tabModel : null);
            if (model != null) {
                allowPageReturn = model.switchToPreviousPage();
            } else {
                allowPageReturn = false;
            }
        } else {
            // The start page is shown => close the activity.
            this.finish();
        }

        return allowPageReturn;
    }
}
