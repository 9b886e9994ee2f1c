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
public final class GeoidFileCopier extends f6.f_2 implements l6.p_2 {
    public final Context context;
    public final Uri uri;
    public final CacheStorage storage;

    public GeoidFileCopier(Context context, Uri uri, CacheStorage storage, d6.d_2 continuation) {
        super(2, continuation);
        this.context = context;
        this.uri = uri;
        this.storage = storage;
    }

    @Override
    public final d6.d_2 c(Object value, d6.d_2 continuation) {
        return new GeoidFileCopier(this.context, this.uri, this.storage, continuation);
    }

    @Override
    public final Object f(Object scope, Object continuation) {
        return ((GeoidFileCopier) this.c(scope, (d6.d_2) continuation)).i(b6.i_2.a);
    }

    /**
     * Returns only the file name. The file itself ends up in the storage's cache directory.
     */
    @Override
    public final Object i(Object result) {
        File targetFile;
        UriFileCopy uriFileCopy = UriFileCopy.INSTANCE;
        // This runs before the try, so an exception from the copy reaches the caller instead of
        // being logged.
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
                targetFile = new File(this.storage.cacheDir.getDir(), name);
                // A file of the same name is removed first, because File.renameTo onto an existing
                // file behaves differently across platforms.
                if (targetFile.exists()) {
                    targetFile.delete();
                }

                // If the move fails, null is returned with no log entry and the copied file stays
                // where it was.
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
