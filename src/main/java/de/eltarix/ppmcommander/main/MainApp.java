/*
 * Application class that initialises the shared library and registers an AppModel while it is
 * being constructed. onCreate then calls extractAssetsFile for three file names into the app's
 * files directory and stores the RefSys.csl path in the app model.
 */
package de.eltarix.ppmcommander.main;

import de.eltarix.lib.base.app.BaseApplication;
import de.eltarix.lib.core.LibInit;
import de.eltarix.lib.mvvm.model.MasterModel;

import java.io.File;
import java.util.Objects;

import app.gnss.AppModels;
import app.gnss.AppModel;

/** Application entry point for PPM-Commander
 */
public final class MainApp extends BaseApplication {

    public MainApp() {
        // Runs in the constructor, before onCreate and before any model use. A failed
        // initialisation throws and stops the app from starting.
        if(!LibInit.INSTANCE.initialize(LibInit.Packages.PPMCommander)) {
            throw new RuntimeException("Failed to load library");
        }
        MasterModel.SingletonMM.registerModel(new AppModel());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final File demoDir = getApplicationContext().getFilesDir();
        Objects.requireNonNull(demoDir);

        extractAssetsFile(demoDir, "demo.nmea", false);
        extractAssetsFile(demoDir, "boards.xml", false);
        extractAssetsFile(demoDir, "RefSys.csl", false);
        final int iPpmID = AppModel.DEFAULT_ID;
        AppModel am = AppModels.getAppModel();
        // Absolute path of the RefSys.csl file extracted into the files directory three lines
        // above.
        am.refSysPath = new File(demoDir, "RefSys.csl").getAbsolutePath();

        new File(demoDir, "boards.xml").getAbsolutePath();
    }

}
