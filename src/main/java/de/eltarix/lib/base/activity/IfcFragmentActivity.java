package de.eltarix.lib.base.activity;

import android.os.Bundle;

import de.eltarix.lib.mvvm.model.TabActivityViewModel;

/**
 * An activity that shows its content as tab pages (fragments), navigated through a
 * TabActivityViewModel. BaseActivity attaches the view model, shows the start page and follows
 * the view model's current page; the back key steps to the previous page.
 */
public interface IfcFragmentActivity {

    /**
     * @return The view model that holds the current tab page.
     */
    TabActivityViewModel getTabActivityViewModel();

    /**
     * Shows the first page.
     *
     * @param savedInstanceState The saved state of the activity, or null.
     * @return The page number shown.
     */
    int showStartPage(Bundle savedInstanceState);

    /**
     * @param tabPage The page number to show.
     * @return True if the page is shown.
     */
    boolean switchToPage(int tabPage);

    /**
     * @return True if a previous page is shown.
     */
    boolean switchToPreviousPage();
}
