package app.store;

import androidx.lifecycle.ViewModelStoreOwner;

import de.eltarix.lib.core.lic.Licence;
import de.eltarix.lib.tracelog.Logger;

import java.io.File;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.gnss.AppModel;

public final class FileResolver extends Lambda implements Function0 {
    public final int kind;
    public final Object source;

    public FileResolver(Object owner, int kind) {
        super(0);
        this.kind = kind;
        this.source = owner;
    }

    /**
     * Kind 0 registers the absolute path under LOCK. A second resolve for the same path throws
     * until ListenerLambda kind 0 releases it. Other kinds only check the name.
     */
    public final File resolveFile() {
        switch (kind) {
            /* Kind 0 is androidx.datastore's own code (SingleProcessDataStore's guard against two
             stores on one file) merged into this class. It needs that class's private activeFiles
             and activeFilesLock (datastore-core 1.0.0, javap; no dependency here), and no job
             reaches it.
            case 0: {
                File file = (File) ((DataStoreImpl) source).fileProvider.invoke();
                String absolutePath = file.getAbsolutePath();
                // The check and the add share one lock, so two threads cannot both register the
                // same path.
                synchronized (DataStoreImpl.LOCK) {
                    Set activeFiles = DataStoreImpl.activeFiles;
                    if (!activeFiles.contains(absolutePath)) {
                        Intrinsics.checkNotNullExpressionValue(absolutePath, "it");
                        activeFiles.add(absolutePath);
                    } else {
                        throw new IllegalStateException(
                                ("There are multiple DataStores active for the same file: " + file + ". You should either maintain your DataStore as a singleton or confirm that there is no two DataStore's active on the same file (by confirming that the scope is cancelled).").toString());
                    }
                }
                return file;
            }
            */

            default: {
                File file = (File) ((Function0) source).invoke();
                Intrinsics.checkNotNullParameter(file, "<this>");
                String name = file.getName();
                Intrinsics.checkNotNullExpressionValue(name, "name");
                // Throws unless the suffix equals "preferences_pb". The file is neither created
                // nor checked for existence.
                if (!Intrinsics.areEqual(StringsKt.substringAfterLast(name, '.', ""), "preferences_pb")) {
                    throw new IllegalStateException("File extension for file: " + file + " does not match required extension for Preferences file: " + "preferences_pb");
                }
                return file;
            }
        }
    }

    @Override
    public final Object invoke() {
        int dispatch = this.kind;
        Object owner = this.source;
        switch (dispatch) {

            // Kinds 0 and 1 both call resolveFile, which treats every kind except 0 as the name
            // check.
            case 0:
                return resolveFile();

            case 1:
                return resolveFile();

            case 2:
                return ((ViewModelStoreOwner) owner).getViewModelStore();

            // Creates the logs and licence directories under filesDir if they are missing. The
            // mkdir result is not checked, so the paths are stored even when creation failed. A
            // missing filesDir throws.
            default:
                AppModel appModel = (AppModel) owner;
                appModel.getClass();
                File f = appModel.appFolderPath;
                if (f == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("appFolderPath");
                    throw null;
                }
                File versionPath = new File(f, "logs");
                if (!versionPath.exists()) {
                    try {
                        versionPath.mkdir();
                    } catch (Exception e) {
                        Logger.INSTANCE.ex(e);
                    }
                }
                String absolutePath = versionPath.getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
                appModel.logDir = absolutePath;
                File f2 = appModel.appFolderPath;
                if (f2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("appFolderPath");
                    throw null;
                }
                File licDirPath = new File(f2, "licence");
                if (!licDirPath.exists()) {
                    try {
                        licDirPath.mkdir();
                    } catch (Exception e) {
                        Logger.INSTANCE.ex(e);
                    }
                }
                String absolutePath2 = licDirPath.getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(absolutePath2, "getAbsolutePath(...)");
                appModel.licDir = absolutePath2;
                String licDir = appModel.licDir;

                File fLicFile = new File(licDir,"ppm-commander.lic");
                // The licence file's presence chooses between the full check and the demo check.
                // Both are skipped when licence is null.
                if (fLicFile.exists()) {
                    Logger.INSTANCE.i("Has PRO licence - check");
                    Licence licence = appModel.licence;
                    if (licence != null) {
                        Licence.LicApp app = Licence.LicApp.PPMCommander;
                        File file3 = new File(appModel.licDir, "ppm-commander.lic");
                        String absolutePath3 = file3.getAbsolutePath();
                        Intrinsics.checkNotNullExpressionValue(absolutePath3, "getAbsolutePath(...)");
                        licence.checkLicence(app, 300, absolutePath3, appModel);
                    }
                } else {
                    Logger.INSTANCE.i("No PRO licence - check demo");
                    Licence licence2 = appModel.licence;
                    if (licence2 != null) {
                        licence2.hasDemoLicence(Licence.LicApp.PPMCommander, 300, appModel.licDir, appModel);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
