/*
 * Fetches a geoid archive through a native call and unpacks it. downloadGeoid passes savePath and
 * country to the native method and treats a non-null result as a file name inside savePath.
 * unzipFile extracts that archive's first entry into the same folder, then the archive is deleted
 * and the extracted file's canonical path is returned. Any step that yields nothing makes the
 * result null.
 */
package de.eltarix.lib.core.nmea;

import kotlin.io.CloseableKt;

import de.eltarix.lib.tracelog.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class GeoidFile {

    /**
     * downloadGeoid treats a null result as failure and otherwise joins the returned string onto
     * savePath as a file name.
     */
    private final native String jniDownloadGeoid(String savePath, String country);

    // Extracts the first entry of the ZIP file into the ZIP file's folder and returns its path.
    private final String unzipFile(File sourceFile) {
        try {
            File parentFile = sourceFile.getParentFile();
            // A source file with no parent folder gives null here, so the unzip ends with a logged
            // error and a null result.
            String canonicalPath2 = parentFile != null ? parentFile.getCanonicalPath() : null;
            if (canonicalPath2 == null) {
                Logger.INSTANCE.e("Invalid ZIP path: " + sourceFile.getPath());
                return null;
            }
            byte[] buffer = new byte[4096];
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceFile)));
            String canonicalPath;
            try {
                // Only this one entry is read and any later entries are ignored; an archive with
                // no entries returns null.
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                if (nextEntry == null) {
                    canonicalPath = null;
                } else {
                    File file = new File(canonicalPath2, nextEntry.getName());
                    // The canonical form resolves "." and ".." segments in the entry name, so the
                    // prefix test below compares the real target location with the folder.
                    canonicalPath = file.getCanonicalPath();
                    if (nextEntry.isDirectory()) {
                        Logger.INSTANCE.e("ZIP entry is not a file!");
                        canonicalPath = null;
                    } else {
                        Intrinsics.checkNotNull(canonicalPath);
                        // The appended separator means the target must lie strictly inside the
                        // folder. With folder /data/geo, an entry resolving to /data/geo2/x fails
                        // this test, and so does one resolving to /data/geo itself.
                        if (StringsKt.startsWith(canonicalPath, canonicalPath2 + File.separator, false)) {
                            BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(file), 4096);
                            try {
                                while (true) {
                                    // read returns -1 at the end of the current entry, not at the
                                    // end of the whole archive.
                                    int readBytes = zipInputStream.read(buffer);
                                    if (readBytes == -1) {
                                        break;
                                    }
                                    outStream.write(buffer, 0, readBytes);
                                }
                                outStream.flush();
                            } catch (Throwable th2) {
                                // closeFinally closes the stream and, given a throwable, adds any
                                // close error to it as suppressed, so the original error is what
                                // gets rethrown.
                                CloseableKt.closeFinally(outStream, th2);
                                throw th2;
                            }
                            CloseableKt.closeFinally(outStream, null);
                        } else {
                            Logger.INSTANCE.d("ZIP vulnerability - File path is invalid: " + canonicalPath + " <> " + canonicalPath2);
                            canonicalPath = null;
                        }
                    }
                }
            } catch (Throwable th4) {
                CloseableKt.closeFinally(zipInputStream, th4);
                throw th4;
            }
            CloseableKt.closeFinally(zipInputStream, null);
            return canonicalPath;
        } catch (Exception err) {
            Logger.INSTANCE.e(err, "unzip (err):");
            return null;
        }
    }

    public final String downloadGeoid(String savePath, String country) {
        Intrinsics.checkNotNullParameter(savePath, "savePath");
        Intrinsics.checkNotNullParameter(country, "country");
        String jniDownloadGeoid = jniDownloadGeoid(savePath, country);
        if (jniDownloadGeoid != null) {
            File sourceFile = new File(savePath, jniDownloadGeoid);
            String unzipFile = unzipFile(sourceFile);
            try {
                // The archive is removed whether or not extraction produced a file, and the
                // boolean from delete is not checked.
                sourceFile.delete();
                return unzipFile;
            } catch (Exception err) {
                Logger.INSTANCE.e(err, "File (err):");
                return unzipFile;
            }
        }
        return null;
    }
}
