package app.prefs3;

import de.eltarix.lib.core.nmea.GeoidFile;

/**
 * Downloads a geoid file.
 */
public final class GeoidDownloadTask {
  public final TransformPrefsFragment owner;
  public final String geoidName;

  public GeoidDownloadTask(TransformPrefsFragment owner, String geoidName) {
    this.owner = owner;
    this.geoidName = geoidName;
  }

  public final String download() {
      // The result of downloadGeoid is returned, and the file goes into the folder the settings
      // pages keep the geoid file in.
      return new GeoidFile().downloadGeoid(this.owner.selectedDeviceHolder.cacheDir().getPath(), this.geoidName);
  }
}
