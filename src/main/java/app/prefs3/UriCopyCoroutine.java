package app.prefs3;

import android.content.Context;
import android.net.Uri;

import de.eltarix.lib.utils.uri.UriFileCopy;

import java.io.File;

/**
 * Copies the content at uri into app storage and returns whatever copyUriToApp returns. Runs on
 * the caller's thread.
 */
public final class UriCopyCoroutine {
  public final Context context;
  public final Uri uri;

  public UriCopyCoroutine(Context context, Uri uri) {
    this.context = context;
    this.uri = uri;
  }

  public final File copyToFile() {
    return UriFileCopy.INSTANCE.copyUriToApp(this.context, this.uri);
  }

}
