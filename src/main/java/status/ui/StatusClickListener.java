/*
 * Handles clicks on the NMEA log page, with the action value fixed at construction. Action 0 opens
 * a system file chooser whose result goes to the fragment's resultLauncher. Action 1 starts NMEA
 * logging through the main service. Any other value stops logging, collects the names of .log
 * files under the model's log directory and lists them in a dialog. The start action refreshes the
 * fragment's buttons only when it actually starts a log; the stop action refreshes them in every
 * case.
 */
package status.ui;

import android.content.Intent;
import android.view.View;

import app.color.ColorDialogHelper;
import app.gnss.AppModel;
import app.store.MultiTaskLambda;

import de.eltarix.lib.core.nmea.IpcNMEAServer;
import de.eltarix.lib.tracelog.Logger;
import de.eltarix.ppmcommander.R;
import de.eltarix.ppmcommander.main.MainSvc;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Click handler of the NMEA log page: picks a file to upload, starts the NMEA log,
 * or stops it and offers the log files for sharing.
 */
public final class StatusClickListener implements View.OnClickListener {

    /**
     * 0 picks a file, 1 starts the log, and every other value stops the log and offers the files
     * for sharing.
     */
    public final int action;
    public final NmeaLogFragment fragment;

    public StatusClickListener(NmeaLogFragment obj, int value) {
        this.action = value;
        this.fragment = obj;
    }

    @Override
    public final void onClick(View view) {
        final int action = this.action;
        NmeaLogFragment fragment = this.fragment;
        switch (action) {
            case 0: {
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                final Intent sel = new Intent().setType("*/*").addCategory("android.intent.category.OPENABLE").setAction("android.intent.action.GET_CONTENT");
                Intrinsics.checkNotNullExpressionValue(sel, "setAction(...)");
                Intent chooser = Intent.createChooser(sel, "BLE Upload-File");
                fragment.resultLauncher.launch(chooser);
                break;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                final MainSvc svc = fragment.model.getMainService();
                if (svc != null) {
                    IpcNMEAServer conn = svc.nmeaServer;
                    // Starting is skipped while a log already runs, so a second click neither
                    // restarts the log nor points it at another file.
                    if (!conn.isNmeaDataLogOn()) {
                        // The log is always written to nmea.log in the logs directory, where sharing finds it.
                        File fileName = new File(svc.appState.logDir, "nmea.log");
                        var path = fileName.getAbsolutePath();
                        Intrinsics.checkNotNull(path);
                        conn.startNmeaDataLog(path, true);
                        var binding = fragment.getBinding();
                        if (binding != null)
                            fragment.updateButtons(binding);
                    }
                }
                break;
            }
            default: {
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                AppModel model = fragment.model;

                // Stop current log.
                {
                    // With no service available, nothing is stopped, but the listing and dialog
                    // below still run.
                    final MainSvc svc = model.getMainService();
                    if (svc != null) {
                        IpcNMEAServer conn = svc.nmeaServer;
                        if (conn.isNmeaDataLogOn()) {
                            conn.stopNmeaDataLog();
                        }
                    }
                }

                var fileNames = new ArrayList<String>();
                try {
                    // FilesKt.walk goes top-down through the directory and all its subdirectories.
                    // .log files in subfolders are therefore listed too, by bare name, and two
                    // files with the same name give two equal entries.
                    File logDir = new File(model.logDir);
                    FileTreeWalk walk = FilesKt.walk(logDir, FileWalkDirection.TOP_DOWN);
                    Iterator<File> files = walk.iterator();
                    while (files.hasNext()) {
                        File file = (File) files.next();
                        if (file.isFile()) {
                            String fullName = file.getName();
                            Intrinsics.checkNotNullExpressionValue(fullName, "getName(...)");
                            if (fullName.endsWith(".log")) {
                                String name = file.getName();
                                Intrinsics.checkNotNullExpressionValue(name, "name");

                                // Cut the name at the dot.
                                int startInd =  0;
                                int pos = name.indexOf(".");
                                int endInd = (pos == -1) ? -1 : pos;
                                if (endInd != -1) {
                                    name = name.substring(startInd, endInd);
                                    Intrinsics.checkNotNullExpressionValue(name, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                                }

                                fileNames.add(name);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // An exception ends the walk but keeps the names collected up to that point,
                    // so the dialog can still show a partial list.
                    Logger.INSTANCE.ex(ex);
                }

                // Show dialog to show all logs names.
                var act = fragment.getActivity();
                // No dialog is shown when the fragment is detached or no log file was found. The
                // dialog's selection goes to a MultiTaskLambda that receives the fragment, the
                // name list and the activity.
                if (act != null && !fileNames.isEmpty()) {
                    var shareDlg = new ColorDialogHelper(act, fragment.getString(R.string.share_nmea), R.drawable.ic_pref_file);

                    var it = fileNames.toArray(new CharSequence[0]);
                    var listener = new MultiTaskLambda(2, fragment, fileNames, act);
                    shareDlg.showItemsDialog(it, -1, listener);
                }

                // Buttons are refreshed whether or not a log was running and whether or not a
                // dialog was shown.
                var binding = fragment.getBinding();
                if (binding != null)
                    fragment.updateButtons(binding);
            }
        }
    }
}
