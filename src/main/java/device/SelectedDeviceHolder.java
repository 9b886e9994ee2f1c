package device;

import androidx.fragment.app.Fragment;

import java.io.File;

import app.gnss.AppModels;
import app.prefs.AppSettings;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

/**
 * Gives a settings page the app settings and the folder that keeps the selected geoid file (the
 * files folder, where the service loads it from).
 */
public final class SelectedDeviceHolder {
    public final AppSettings settings = AppModels.getAppModel().inputSources;
    private final Fragment m_Owner;

    public SelectedDeviceHolder(Fragment owner) {
        m_Owner = owner;
    }

    public File cacheDir() {
        return m_Owner.requireContext().getFilesDir();
    }

    /**
     * Called before PrefsActivity shows another page: the settings are read again from the
     * preferences, so the next page shows what the last one stored.
     */
    public static void onPageSwitch(PrefsActivity activity) {
        AppModels.getAppModel().inputSources.load(activity);
    }
}
