/*
 * Hosts the settings pages in one fragment container and moves between them by page index.
 * showStartPage reads the SETTINGS_SHOW_PAGE intent extra into settingsShowPage, maps it to a
 * PrefsPage and shows that page. After that, switchToPage and the toolbar's back arrow swap
 * fragments through showPage. switchToPreviousPage closes the activity once the back path reaches
 * the page it opened on or the main page. onAccessGranted uses the shared BleViewModel to stop any
 * scan in the main service and start a fresh BLE scan, and registerRootView must fill m_Binding
 * before showStartPage uses it.
 */
package de.eltarix.ppmcommander.prefs.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewbinding.ViewBindings;

import de.eltarix.lib.base.activity.BaseActivity;
import de.eltarix.lib.core.bt.BtBleConnection;
import de.eltarix.lib.mvvm.model.TabActivityViewModel;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.databinding.ActivityPrefsBinding;
import de.eltarix.ppmcommander.main.MainSvc;

import app.dialog.GnssActivity;
import app.gnss.AppModel;
import app.gnss.AppModels;
import app.prefs.BleViewModel;
import app.prefs.InputSource;
import app.prefs.PrefsPage;
import app.prefs3.BasePrefsFragment;
import app.prefs3.BluetoothPrefsFragment;
import app.prefs3.BleSettingsFragment;
import app.prefs3.DisplayThemedDialog;
import app.prefs3.GnssPrefsFragment;
import app.prefs3.InputSettingsFragment;
import app.prefs3.LicenceFragment;
import app.prefs3.MainPrefsFragment;
import app.prefs3.MockingSettingsFragment;
import app.prefs3.NtripSettingsFragment;
import app.prefs3.SimuPrefsFragment;
import app.prefs3.TcpIpPrefsFragment;
import app.prefs3.TransformPrefsFragment;
import app.prefs3.UsbSettingsFragment;

import device.SelectedDeviceHolder;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

/**
 * The PrefsActivity class shows the settings pages as tab pages
 * by using the {@link de.eltarix.lib.mvvm.model.TabActivityViewModel TabActivityViewModel}.
 * Hence, it must override some standard method like {@link #showStartPage showStartPage} or {@link #switchToPage(int) switchToPage}.
 */
public final class PrefsActivity extends GnssActivity {
    /**
     * Index of the main page: ordinal 0 maps to MainPrefsFragment in showPage.
     */
    public static final int INITIAL_PAGE;

    static {
        INITIAL_PAGE = 0;
    }

    public PrefsActivity() {
        super(BaseActivity.BackAction.CloseActivity);
    }

    /**
     * Set only by registerRootView; showStartPage and the toolbar listener read it without a null
     * check, so it must be filled first.
     */
    public ActivityPrefsBinding m_Binding;
    /**
     * Raw value of the SETTINGS_SHOW_PAGE extra, 0 when absent; switchToPreviousPage reads it
     * again to recognise the page the activity was opened on.
     */
    public int settingsShowPage;


    /**
     * @return
     *  The {@link #getTabActivityViewModel view model} used for the implementation
     *  of the selected tab page view.<br>
     */
    @Override
    public final TabActivityViewModel getTabActivityViewModel() {
        // A new ViewModelProvider is created on each call; the cast assumes BleViewModel is a
        // TabActivityViewModel.
        return (TabActivityViewModel) new ViewModelProvider(this).get(BleViewModel.class);
    }

    /**
     * Stops any scan running in the main service and, when BLE is the active input, shuts its
     * devices down, so the new scan does not run alongside an existing BLE link. Then it empties
     * the visible device list and starts a full scan limited to the PPMGNSS vendor, which reports
     * to the view model's scanCallback. The BtBleConnection lives in the view model, so later
     * calls reuse it.
     */
    @Override
    public final void onAccessGranted(final Context appCtx) {
        BleViewModel model = (BleViewModel) getTabActivityViewModel();

        // Check whether MainSvc is already running and whether the BluetoothLE source is used.
        AppModel app = AppModels.getAppModel();
        MainSvc main_svc = app.getMainService();
        if (main_svc != null) {
            if (main_svc.bleConnection!=null) {
                main_svc.bleConnection.stopScan();
            }
            // Connected to a BLE device?
            if (InputSource.BluetoothLE == app.inputSources.connectionType) {
                main_svc.shutdownDevices();
            }
        }

        // postValue lets the list be cleared from any thread; observers receive the empty list on
        // the main thread afterwards.
        model.deviceList.postValue(new ArrayList<>());
        if (model.connection == null) {
            // Create the connection instance on first use.
            model.connection = new BtBleConnection(null);
        }

        List vendors = CollectionsKt.listOf(BtBleConnection.GnssVendor.PPMGNSS);
        BtBleConnection bleConnection = model.connection;
        if (bleConnection != null) {
            bleConnection.startFullScan(appCtx, vendors, model.scanCallback, false);
        }
    }

    /**
     * Maps the page's ordinal to a new fragment instance, so reordering the PrefsPage constants
     * changes which fragment each index shows, and an ordinal past 12 throws. The fragment
     * replaces whatever is in fragContainer. commit only schedules the transaction, so the new
     * page appears after the current call returns.
     */
    public final void showPage(PrefsPage pageId) {
        Logger.INSTANCE.d("pageId: " + pageId);
        BasePrefsFragment fragment;
        switch (pageId.ordinal()) {
            case 0:
                fragment = new MainPrefsFragment();
                break;
            case 1:
                fragment = new LicenceFragment();
                break;
            case 2:
                fragment = new InputSettingsFragment();
                break;
            case 3:
                fragment = new TransformPrefsFragment();
                break;
            case 4:
                fragment = new NtripSettingsFragment();
                break;
            case 5:
                fragment = new MockingSettingsFragment();
                break;
            case 6:
                fragment = new DisplayThemedDialog();
                break;
            case 7:
                fragment = new GnssPrefsFragment();
                break;
            case 8:
                fragment = new SimuPrefsFragment();
                break;
            case 9:
                fragment = new UsbSettingsFragment();
                break;
            case 10:
                fragment = new BluetoothPrefsFragment();
                break;
            case 11:
                fragment = new BleSettingsFragment();
                break;
            case 12:
                fragment = new TcpIpPrefsFragment();
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        FragmentManager fm = this.getSupportFragmentManager();
        fm.beginTransaction().setReorderingAllowed(true).replace(R.id.fragContainer, fragment).commit();
    }

    @Override
    public final void registerRootView() {

        // Inflate the content view and register its view binding.
        View view = getLayoutInflater().inflate(R.layout.activity_prefs, null, false);
        // missingId always holds the id of the view being looked up, so the exception names the
        // first one absent: appBar if the toolbar is missing, fragContainer if only the container
        // is missing.
        int missingId = R.id.appBar;
        Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(view, R.id.appBar);
        if (toolbar != null) {
            missingId = R.id.fragContainer;
            FragmentContainerView fragContainer = (FragmentContainerView) ViewBindings.findChildViewById(view, R.id.fragContainer);
            if (fragContainer != null) {
                m_Binding = new ActivityPrefsBinding((LinearLayoutCompat) view, toolbar, fragContainer);
                this.setContentView((LinearLayoutCompat) m_Binding.root);
                return;
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final int showStartPage(Bundle savedInstanceState) {
        int tabPage;

        Intent intent = this.getIntent();
        int SETTINGS_SHOW_ALL = 0;
        // Any value other than 1 to 4, including the default 0, falls through to the main page
        // below.
        this.settingsShowPage = intent.getIntExtra("de.eltarix.ppmcommander.SETTINGS_SHOW_PAGE", SETTINGS_SHOW_ALL);

        // Register a listener for the toolbar navigation.
        ((Toolbar) m_Binding.appBar).setNavigationOnClickListener((view) -> {
            this.switchToPreviousPage();
        });

        // Initialize and show the required settings fragment according to the intent.
        if (settingsShowPage == 1) {
            // Example: an extra of 2 selects PrefsPage.NTRIP, and its ordinal is both shown and
            // returned as the current tab index.
            tabPage = PrefsPage.Input.ordinal();
        } else if (settingsShowPage == 2) {
            tabPage = PrefsPage.NTRIP.ordinal();
        } else if (settingsShowPage == 3) {
            tabPage = PrefsPage.Transform.ordinal();
        } else if (settingsShowPage == 4) {
            tabPage = PrefsPage.Display.ordinal();
        } else {
            tabPage = PrefsPage.Main.ordinal();
        }
        // values()[ordinal] turns the index back into the enum, so the shown page and the returned
        // tab index always agree.
        showPage(PrefsPage.values()[tabPage]);

        return tabPage;
    }

    @Override
    public final boolean switchToPage(int tabPage) {
        // Is the requested page within the list?
        PrefsPage[] pages = PrefsPage.values();
        // Indices outside 0 to values().length - 1 are logged and rejected with false, and the
        // current page stays in place.
        if (0 <= tabPage && tabPage < pages.length) {
            // Called only for a valid index, before the new fragment replaces the current one.
            SelectedDeviceHolder.onPageSwitch(this);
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
        boolean isStartPage = false;
        // Is the current page the start page requested by the intent?
        if (settingsShowPage == 1) {
            // The literals 2, 4, 3 and 6 must equal the ordinals that showStartPage picks for
            // settingsShowPage 1 to 4 (Input, NTRIP, Transform, Display); if PrefsPage is
            // reordered, they must change with it.
            isStartPage = 2 == this.getCurrentTabPage();
        } else if (settingsShowPage == 2) {
            isStartPage = 4 == this.getCurrentTabPage();
        } else if (settingsShowPage == 3) {
            isStartPage = 3 == this.getCurrentTabPage();
        } else if (settingsShowPage == 4) {
            isStartPage = 6 == this.getCurrentTabPage();
        }

        // If the current page is the start page or the main settings page => close the activity.
        if (isStartPage || 0 == this.getCurrentTabPage()) {
            // Returning false after finish tells the caller that no page change took place.
            this.finish();
            return false;
        }

        // No => show the previous page.
        TabActivityViewModel tabModel = this.getTabActivityViewModel();
        // On any other page, the view model's page history picks the previous page and supplies
        // the result.
        return tabModel.switchToPreviousPage();
    }
}
