/*
 * Switches the tab activity to another page when a button row of the main settings page is tapped,
 * using the view model fetched from the hosting fragment at click time.
 */
package app.prefs3;

import androidx.preference.Preference;

import de.eltarix.lib.mvvm.model.TabActivityViewModel;

/**
 * Tab select by button<br>
 * - Key: "pref_obj_*"
 */
public final class TabSwitchListener implements Preference.OnPreferenceClickListener {

    /** Button kind, selects the tab page to show. */
    public final int kindId;

    /** The main preferences view which hosts the buttons. */
    public final MainPrefsFragment m_Hint;

    /**
     * kindId is stored as given; values 0 to 5 have their own case, all others open the system
     * page.
     */
    public TabSwitchListener(MainPrefsFragment hint, int kindId) {
        m_Hint = hint;
        this.kindId = kindId;
    }


    @Override
    public boolean onPreferenceClick(Preference it) {
        TabActivityViewModel vModel;
        // Page number is kindId plus one for 0 to 5, e.g. kind 3 opens page 4; any other kind,
        // negative ones included, opens page 7.
        switch (kindId) {

            case 0: //licence
                // Without a view model the tap does nothing but is still reported as handled.
                vModel = m_Hint.getViewModel();
                if (null != vModel) {
                    vModel.switchToPage(1);
                }
                break;

            case 1: //input
                vModel = m_Hint.getViewModel();
                if (null != vModel) {
                    vModel.switchToPage(2);
                }
                break;

            case 2: //transformation
                vModel = m_Hint.getViewModel();
                if (null != vModel) {
                    vModel.switchToPage(3);
                }
                break;

            case 3: //ntrip
                vModel = m_Hint.getViewModel();
                if (null != vModel) {
                    vModel.switchToPage(4);
                }
                break;

            case 4: //mock positions
                vModel = m_Hint.getViewModel();
                if (null != vModel) {
                    vModel.switchToPage(5);
                }
                break;

            case 5: //display
                vModel = m_Hint.getViewModel();
                if (null != vModel) {
                    vModel.switchToPage(6);
                }
                break;

            default: //system
                vModel = m_Hint.getViewModel();
                if (null != vModel) {
                    vModel.switchToPage(7);
                }
                break;

        }

        // Returning true tells the preference framework the click was handled.
        return true;
    }

}
