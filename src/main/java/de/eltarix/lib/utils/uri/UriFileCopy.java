/*
 * Copies the data behind a Uri into a file in the app cache directory and returns that file, or
 * null on failure. copyFileToAppDir picks a route by authority for document Uris and otherwise by
 * scheme. Provider routes open a descriptor and ask the resolver for a display name, while path
 * routes build a File and pass it as the origin. Every route ends in copyFileStream, which keeps
 * the target inside the destination directory and streams the bytes. Errors are logged through
 * Logger and turned into null, except failures while closing a descriptor, which are rethrown.
 */
package de.eltarix.lib.utils.uri;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import de.eltarix.lib.tracelog.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 Copies the content referenced by a 'uri' from its source location
 into the app's cache directory.
 */
public final class UriFileCopy {

    public static final UriFileCopy INSTANCE = new UriFileCopy();

    private UriFileCopy() {
    }

    private static final String MEDIA_AUTHORITY = "com.android.providers.media.documents";
    private static final String DOWNLOAD_AUTHORITY = "com.android.providers.downloads.documents";
    private static final String STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final String GDRIVE1_AUTHORITY = "com.google.android.apps.docs.storage";
    private static final String GDRIVE2_AUTHORITY = "com.google.android.apps.docs.storage.legacy";


    /**
     * The copy keeps the source's display or file name, and FileOutputStream truncates an existing
     * file, so copying two Uris with the same name leaves only the later copy.
     */
    public final File copyUriToApp(Context appCtx, Uri uri)
    {
        File cacheDir = appCtx.getCacheDir();
        return copyFileToAppDir(appCtx, cacheDir, uri);
    }


    private final File copyFileToAppDir(Context appCtx, File dir, Uri uri)
    {
        boolean isDocument = DocumentsContract.isDocumentUri(appCtx, uri);
        if(isDocument) {
            String authority = uri.getAuthority();
            // A switch on a null String throws NullPointerException, so a missing authority is
            // mapped to an empty string first.
            if(authority == null) {
                authority = "";
            }
            // Document Uris whose authority is not listed fall through to the scheme check below
            // rather than returning null.
            switch(authority) {
                case MEDIA_AUTHORITY: {
                    return copyFromMedia(appCtx, dir, uri);
                }
                case DOWNLOAD_AUTHORITY: {
                    return copyFromDownloads(appCtx, dir, uri);
                }
                case STORAGE_AUTHORITY: {
                    return copyFromSDCard(appCtx, dir, uri);
                }
                case GDRIVE2_AUTHORITY:
                case GDRIVE1_AUTHORITY: {
                    return copyFromGoogleDrive(appCtx, dir, uri);
                }
            }
        }

        String lowerCase;
        String scheme = uri.getScheme();
        if(scheme != null) {
            // Lowercasing with a fixed locale keeps the comparison independent of the device
            // locale, such as the Turkish dotted i.
            Locale locale = Locale.US;
            lowerCase = scheme.toLowerCase(locale);
        } else {
            lowerCase = "";
        }
        // Any content Uri takes the descriptor route, which works for any provider that can open
        // the Uri for reading and answer the display-name query.
        if("content".equals(lowerCase)) {
            return copyFromMedia(appCtx, dir, uri);
        }
        if("file".equals(lowerCase)) {
            return copyFromFileScheme(dir, uri);
        }
        // Other schemes, or a Uri with no scheme, give null.
        return null;
    }


    /**
     * fd takes precedence, and origin is read only when fd is null.
     */
    private final File copyFileStream(File destDir, String displayName, FileDescriptor fd, File origin)
    {
        try
        {
            File file = new File(destDir, displayName);
            // A name such as "../x" under /data/cache resolves to /data/x, which fails the check
            // and ends in a logged null.
            if(!isInsideDir(destDir, file)) {
                throw new IOException("invalid file name: " + displayName);
            }
            try (OutputStream targetFile = new FileOutputStream(file);
                 InputStream inputStream = fd == null ? new FileInputStream(origin) : new FileInputStream(fd))
            {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, and only the bytes read are written, so 20000
                // bytes are copied as 8192, 8192 and 3616.
                for (int length = inputStream.read(buffer); length >= 0; length = inputStream.read(buffer)) {
                    targetFile.write(buffer, 0, length);
                }
            }
            return file;
        }
        catch (Exception ex) {
            Logger.INSTANCE.e(ex, "copy-file");
        }
        return null;
    }


    /**
     * Queries only the _display_name column and returns null when there is no row, the value is
     * null or the query throws. The finally block closes the cursor on every path.
     */
    private final String getDisplayName(Context actCtx, Uri uri)
    {
        int columnIndex;
        Cursor cursor = null;
        try {
            cursor = actCtx.getContentResolver().query(uri,
                    new String[]{"_display_name"},
                    null, null, null);
            if(cursor != null && cursor.moveToFirst()) {
                columnIndex = cursor.getColumnIndex("_display_name");
                // If the column is absent, getColumnIndex gives -1, isNull throws, and the catch
                // turns that into null.
                return (true ^ cursor.isNull(columnIndex)) ? cursor.getString(columnIndex) : null;
            }
            return null;
        } catch (Exception ex) {
            Logger.INSTANCE.e(ex, "display-name");
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }



    @SuppressLint("NewApi")
    private final File copyFromSDCard(Context actCtx, File destDir, Uri uri)
    {
        try {
            String docId = DocumentsContract.getDocumentId(uri);

            // A limit of -1 keeps trailing empty parts, so "primary:Download/a.pdf" splits into
            // "primary" and "Download/a.pdf", and an id without a colon gives null.
            List split = Arrays.asList(docId.split(":", -1));
            if(split.size() >= 2) {
                String filePath;
                if("primary".equalsIgnoreCase((String) split.get(0))) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split.get(1);
                }
                else {
                    // Every colon in the id is replaced, so "1234-5678:dir/a.txt" becomes
                    // "storage/1234-5678/dir/a.txt".
                    filePath = "storage/" + docId.replace(":", "/");
                }
                File file = new File(filePath);
                String fileName = file.getName();
                // Only the last path component becomes the cached name, and the source file is
                // read directly through origin.
                return copyFileStream(destDir, fileName, null, file);
            }
        } catch(Exception ex) {
            Logger.INSTANCE.e(ex, "copy-sdcard");
        }
        return null;
    }



    @SuppressLint("NewApi")
    private final File copyFromGoogleDrive(Context actCtx, File dir, Uri uri)
    {
        // Declared outside the try so that finally can close the descriptor after a success, an
        // early null or a failure.
        AssetFileDescriptor afDescrip = null;
        try {
            afDescrip = actCtx.getContentResolver().openAssetFileDescriptor(uri, "r", null);
            if(afDescrip != null) {
                String displayName = getDisplayName(actCtx, uri);
                if(displayName != null) {
                    // URL-encoding turns separators and spaces into escapes, so "a/b c.txt"
                    // becomes "a%2Fb+c.txt" and stays a single file name.
                    String encodeDisplayName = URLEncoder.encode(displayName, "utf-8");
                    return copyFileStream(dir, encodeDisplayName, afDescrip.getFileDescriptor(), null);
                }
            }
        } catch(Exception ex) {
            Logger.INSTANCE.e(ex, "google-drive");
        } finally {
            if(afDescrip != null) {
                try {
                    afDescrip.close();
                } catch (IOException e) {
                    // An exception thrown from finally replaces any pending return, so a close
                    // failure reaches the caller instead of a result.
                    throw rethrow(e);
                }
            }
        }

        return null;
    }


    @SuppressLint("NewApi")
    private final File copyFromMedia(Context actCtx, File dir, Uri uri)
    {
        AssetFileDescriptor afDescrip = null;
        try {
            afDescrip = actCtx.getContentResolver().openAssetFileDescriptor(uri, "r", null);
            if(afDescrip != null) {
                String displayName = getDisplayName(actCtx, uri);
                if(displayName != null) {
                    String encodeDisplayName = URLEncoder.encode(displayName, "utf-8");
                    // The descriptor stays open until the copy returns and is closed in finally.
                    File file = copyFileStream(dir, encodeDisplayName, afDescrip.getFileDescriptor(), null);
                    return file;
                }
            }
        } catch(Exception ex) {
            Logger.INSTANCE.e(ex, "copy-media");
        } finally {
            if(afDescrip != null) {
                try {
                    afDescrip.close();
                } catch (IOException e) {
                    throw rethrow(e);
                }
            }
        }

        return null;
    }


    @SuppressLint("NewApi")
    private final File copyFromDownloads(Context actCtx, File dir, Uri uri)
    {
        ParcelFileDescriptor parcileDescriptor = null;
        try {
            // Unlike the other descriptor routes, the display name is passed on without encoding,
            // so only the isInsideDir check keeps the target within dir.
            parcileDescriptor = actCtx.getContentResolver().openFileDescriptor(uri, "r", null);
            if(parcileDescriptor != null)
            {
                String displayName = getDisplayName(actCtx, uri);
                if(displayName != null) {
                    return INSTANCE.copyFileStream(dir, displayName, parcileDescriptor.getFileDescriptor(), null);
                }
            }
        }
        catch (Exception ex) {
            Logger.INSTANCE.e(ex, "copy-downloads");
        } finally {
            if(parcileDescriptor != null) {
                try {
                    parcileDescriptor.close();
                } catch (IOException e) {
                    throw rethrow(e);
                }
            }
        }
        return null;
    }


    @SuppressLint("NewApi")
    private final File copyFromFileScheme(File dir, Uri uri)
    {
        try {
            // A null path becomes "", so the file name is empty, File(dir, "") resolves to dir
            // itself, isInsideDir rejects it, and the result is null.
            File file = new File(uri.getPath() == null ? "" : uri.getPath());
            String fileName = file.getName();
            File file2 = copyFileStream(dir, fileName, null, file);
            return file2;
        } catch(Exception ex) {
            Logger.INSTANCE.e(ex, "copy-uriFile");
            return null;
        }
    }


    // Checks that 'file' resolves to a location below 'dir'.
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links, and getting them can throw IOException,
        // which copyFileStream logs before returning null.
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Adding the separator stops a sibling such as /cache2 from matching /cache, and it
        // rejects dir itself.
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }


    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception is thrown unchanged. The
        // declared return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
