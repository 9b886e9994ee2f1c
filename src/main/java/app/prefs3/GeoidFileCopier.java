/*
 * Brings a geoid file picked by URI into the app's own storage and then moves it into the cache
 * directory of the holder reached through the transform settings fragment. UriFileCopy makes the
 * copy, and a rename puts it in place. The bare file name is returned on success; any failure,
 * including an exception, yields null, with exceptions logged rather than thrown.
 */
package app.prefs3;

import android.content.Context;
import android.net.Uri;

import de.eltarix.lib.tracelog.Logger;
import de.eltarix.lib.utils.uri.UriFileCopy;

import java.io.File;

/**
 * Copies the geoid file selected by URI into the app and moves it into the storage's directory.
 * Results in the file name, or null if the file could not be moved.
 */
public final class GeoidFileCopier {
    public final Context context;
    public final Uri uri;
    public final TransformPrefsFragment storage;

    public GeoidFileCopier(Context context, Uri uri, TransformPrefsFragment storage) {
        this.context = context;
        this.uri = uri;
        this.storage = storage;
    }

    public final String copyFile() {
        File targetFile;
        UriFileCopy uriFileCopy = UriFileCopy.INSTANCE;
        File copiedFile = uriFileCopy.copyUriToApp(this.context, this.uri);

        try {

            boolean copied;
            if (copiedFile != null && copiedFile.exists()) {
                copied = true;
            } else {
                copied = false;
            }

            if (copied) {
                String name = copiedFile.getName();
                targetFile = new File(this.storage.selectedDeviceHolder.cacheDir(), name);
                // An older file of the same name is deleted first so the moved file replaces it.
                if (targetFile.exists()) {
                    targetFile.delete();
                }

                // If the rename fails, nothing is logged and null is returned below.
                if (copiedFile.renameTo(targetFile)) {

                    Logger.INSTANCE.d("File moved: " + copiedFile.getPath() + " => " + targetFile.getPath());
                    return name;
                }
            } else {
                Logger.INSTANCE.e("[CacheDir geoid] Error moving geoid-file");
            }
        } catch (Exception e) {
            Logger.INSTANCE.e("[Copy URI geoid]", e);
        }

        return null;
    }
}
