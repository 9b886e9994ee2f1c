/*
 * Click listener for preference entries whose behaviour depends on a mode fixed at construction.
 * Mode 0 closes the trace log and offers the log file through a FileProvider share chooser,
 * reopening the log afterwards if it was open before. Any other mode asks for confirmation before
 * removing the NMEA log, handing the answer to a ListenerLambda. Both paths do nothing when the
 * fragment's host is not a PrefsActivity.
 */
package app.prefs3;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import app.color.ColorDialogHelper;
import app.gnss.AppModel;
import app.gnss.AppModels;
import app.store.ListenerLambda;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.prefs.model.PrefsActivity;

import java.io.File;

public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener {
    public final int mode;
    public final BasePrefsFragment fragment;

    public PreferenceClickHandler(BasePrefsFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.mode) {
            case 0: {
                // getActivity can return null or another activity type; prefsActivity stays null
                // then and the share is skipped.
                PrefsActivity prefsActivity = null;
                FragmentActivity activity = this.fragment.getActivity();
                if (activity instanceof PrefsActivity) {
                    prefsActivity = (PrefsActivity) activity;
                }

                if (prefsActivity != null) {
                    AppModel model = AppModels.getAppModel();
                    try {
                        /* Determine the current tracelog file */
                        boolean needsReopen = Logger.INSTANCE.isLogOpened();
                        File traceLogFile = new File(model.appFolderPath, "ppm-commander.log");

                        /* Close the log-file before using it outside of the app */
                        if (!traceLogFile.isFile()) model.openLogFile();
                        Logger.INSTANCE.closeLogFile();

                        // The authority must match the provider declared for this package with the
                        // ".fileprovider" suffix; getUriForFile throws IllegalArgumentException
                        // for a file outside its configured paths, which the catch below logs.
                        Uri uri = FileProvider.getUriForFile(prefsActivity, prefsActivity.getPackageName() + ".fileprovider", traceLogFile);
                        String title = prefsActivity.getString(R.string.share_trace_log);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.putExtra(Intent.EXTRA_SUBJECT, prefsActivity.getString(R.string.app_name) + " - " + title);
                        prefsActivity.startActivity(Intent.createChooser(intent, title));

                        // Only a log that was open before the click is reopened; a log opened
                        // above just because the file was missing stays closed.
                        if (needsReopen) {
                            model.openLogFile();
                        }
                    }
                    catch (Exception ex) {
                        // A failure anywhere in the block is logged and not rethrown, and the
                        // reopen above is then skipped.
                        Logger.INSTANCE.ex(ex);
                    }
                }
                break;
            }

            default: {
                FragmentActivity activity = this.fragment.getActivity();
                PrefsActivity activity1 = (activity instanceof PrefsActivity) ? (PrefsActivity) activity : null;
                if (activity1 != null) {
                    // The prompt is the removal text with a question mark appended.
                    String mssg = activity1.getString(R.string.pref_obj_nmea_log_remove) + "?";
                    String okBtnText = activity1.getString(android.R.string.ok);
                    String cancelBtnText = activity1.getString(android.R.string.cancel);

                    ColorDialogHelper dialogHelper = new ColorDialogHelper(activity1);
                    dialogHelper.showConfirmDialog(mssg, okBtnText, cancelBtnText,
                        new ListenerLambda(activity1, 2));
                }
                break;
            }
        }
        // Returns true in every mode, so the click always counts as handled.
        return true;
    }
}
