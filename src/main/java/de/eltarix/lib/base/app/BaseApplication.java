package de.eltarix.lib.base.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.eltarix.lib.mvvm.model.MasterModel;
import de.eltarix.lib.tracelog.FbCrashLogger;
import de.eltarix.lib.tracelog.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.jvm.internal.Reflection;

/**
 * Define a base app container:
 * - Activity listener
 */
public abstract class BaseApplication extends Application
        implements Application.ActivityLifecycleCallbacks
{
    /** Number of started activities */
    private int m_ActCount;


    /**
     * Copy a file from "assets" folder to a destination.
     * @param destPath Destination folder
     * @param fileName Name of the asset file (also used as destination file name)
     * @param overwrite Overwrite an existing destination file
     * @return Copied file, null on error or if the file exists and must not be overwritten
     */
    public final File extractAssetsFile(File destPath, String fileName, boolean overwrite)
    {
        Logger lg = Logger.INSTANCE;

        // Prepare destination file
        File outFile = new File(destPath, fileName);

        // Perform the copy
        try {
            // Test destination file
            if (!overwrite && !outFile.createNewFile()) {
                // Without overwrite, createNewFile both tests and claims the name: it returns
                // false if the file already exists, so an existing file is kept and null is
                // returned.
                return null;
            }

            lg.d("copy from assets: " + fileName);
            final byte[] buffer = new byte[1024];
            // Both streams are closed even when the copy fails, and any open, read or write error
            // yields null.
            try (
                    final OutputStream output = new FileOutputStream(outFile.getAbsolutePath());
                    final InputStream input = getAssets().open(fileName)
            ) {
                int size = 0;
                // read returns -1 at end of stream, and only the bytes actually read are written,
                // so a short last chunk is not padded from the buffer. For example, a 2500-byte
                // asset is written as 1024 + 1024 + 452 bytes.
                while ((size = input.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
                output.flush();
            }
            catch (Exception e) {
                lg.ex(e);
                return null;
            }
        }
        catch (Exception e) {
            lg.ex(e);
            return null;
        }

        return outFile;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // String.valueOf turns a null simple name, as for an anonymous class, into "null".
        String msg = String.valueOf(Reflection.getOrCreateKotlinClass(activity.getClass()).getSimpleName());

        Logger.INSTANCE.d(msg);
        FbCrashLogger.INSTANCE.logMsg("[BaseApp:onActivityCreated] " + msg);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        String msg = Reflection.getOrCreateKotlinClass(activity.getClass()).getSimpleName()
                + ": count=" + m_ActCount + "[++]";

        Logger.INSTANCE.d(msg);
        FbCrashLogger.INSTANCE.logMsg("[BaseApp:onActivityStarted] " + msg);

        // The logged count is the value before the increment. Only the step from 0 to 1 calls
        // onStartFirstActivity.
        m_ActCount += 1;
        if (1 == m_ActCount)  onStartFirstActivity(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        String msg = String.valueOf(Reflection.getOrCreateKotlinClass(activity.getClass()).getSimpleName());

        Logger.INSTANCE.d(msg);
        FbCrashLogger.INSTANCE.logMsg("[BaseApp:onActivityResumed] " + msg);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        String msg = String.valueOf(Reflection.getOrCreateKotlinClass(activity.getClass()).getSimpleName());

        Logger.INSTANCE.d(msg);
        FbCrashLogger.INSTANCE.logMsg("[BaseApp:onActivityPaused] " + msg);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        String txMsg = Reflection.getOrCreateKotlinClass(activity.getClass()).getSimpleName()
                    + ": count=" + m_ActCount + "[--]";

        Logger.INSTANCE.d(txMsg);
        FbCrashLogger.INSTANCE.logMsg("[BaseApp:onActivityStopped] " + txMsg);

        // The guard keeps the count from going below 0. onStopLastActivity fires whenever the
        // count is 0 after this step, including a stop that arrives while it was already 0.
        if (m_ActCount > 0)  m_ActCount -= 1;
        if (0 == m_ActCount)  onStopLastActivity(activity, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityPreDestroyed(@NonNull Activity activity) {
        String msg = Reflection.getOrCreateKotlinClass(activity.getClass()).getSimpleName()
                + ": count=" + m_ActCount;

        Logger.INSTANCE.d(msg);
        FbCrashLogger.INSTANCE.logMsg("[BaseApp:onActivityPreDestroyed] " + msg);

        // Fires with destroy=true only when no activity is started, so a subclass can get
        // onStopLastActivity twice for the same activity: once from onActivityStopped and again
        // here or on state save.
        if (0 == m_ActCount)  onStopLastActivity(activity, true);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        String msg = String.valueOf(Reflection.getOrCreateKotlinClass(activity.getClass()).getSimpleName());

        Logger.INSTANCE.d(msg);
        FbCrashLogger.INSTANCE.logMsg("[BaseApp:onActivityDestroyed] " + msg);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        String msg = Reflection.getOrCreateKotlinClass(activity.getClass()).getSimpleName()
                + ": count=" + m_ActCount;

        Logger.INSTANCE.d(msg);
        FbCrashLogger.INSTANCE.logMsg("[BaseApp:onActivitySaveState] " + msg);

        // Same rule as on pre-destroy: with no started activity, saving state is reported as a
        // stop with destroy=true.
        if (0 == m_ActCount)  onStopLastActivity(activity, true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any other setup, so the started-activity count covers every activity
        // of this process.
        registerActivityLifecycleCallbacks(this);

        // Initialize MVVM SingletonModel
        try {
            // A model init failure is logged and swallowed, so the application keeps starting with
            // the model not initialized.
            var mdl = MasterModel.SingletonMM.getMasterModel();
            var appCont = getApplicationContext();
            mdl.init(appCont);
        }
        catch (Exception exc) {
            Logger.INSTANCE.e(exc, "mvvm-init");
            FbCrashLogger.INSTANCE.logExc(exc,"[BaseApp:MVVM:init");
        }
    }

    /**
     * Called after an Activity is started and it's the first in the application.<br>
     * To be overridden by derived class!
     * @param activity Current Activity
     */
    public void onStartFirstActivity(@NonNull Activity activity)
    {
        String msg = "Start first activity: " + Reflection.getOrCreateKotlinClass(activity.getClass()).getSimpleName();

        Logger.INSTANCE.d(msg);
        FbCrashLogger.INSTANCE.logMsg("[BaseApp:onStartFirstActivity] " + msg);
    }

    /**
     * Called when no Activity of the application is started any more.<br>
     * To be overridden by derived class!
     * @param activity Current Activity
     * @param destroy True if called while the Activity saves its state or is about to be destroyed
     */
    public void onStopLastActivity(@NonNull Activity activity, boolean destroy)
    {
        String msg = "Stop last activity: " + Reflection.getOrCreateKotlinClass(activity.getClass()).getSimpleName()
                + "  destroy=" + destroy;

        Logger.INSTANCE.d(msg);
        FbCrashLogger.INSTANCE.logMsg("[BaseApp:onStopLastActivity] " + msg);
    }
}
