/*
 * Groups the files and metadata of one crash session; the copy constructor copies all six
 * references, so the copy and the source share the same File and metadata objects.
 */
package app.crash;

import java.io.File;

public final class SessionFileSet {
  public File appFile;
  public File deviceFile;
  public j4.c_2 metadata;
  public File minidumpFile;
  public File metaFile;
  public File userFile;

  public SessionFileSet(SessionFileSet other) {
    metadata = other.metadata;
    metaFile = other.metaFile;
    userFile = other.userFile;
    appFile = other.appFile;
    deviceFile = other.deviceFile;
    minidumpFile = other.minidumpFile;
  }
}
