/*
 * Records the latest native crash session and reports, for a given session id, whether its cached
 * files count as holding data. a() stores the id and builds a session object around this writer,
 * calling that object's a() at once only when autoFlush was set at construction. b() and c() look
 * the id up in the NdkCacheStore, and d() applies c() to whichever id a() stored last.
 */
package app.crash;

import com.google.android.gms.internal.measurement.s5_2;

import java.io.File;

import k4.a_2;
import k4.c_2;
import p4.c1_2;

public final class NativeSessionWriter implements a_2 {
  public String currentSessionId;
  public final boolean autoFlush;
  public final NdkCacheStore cache;

  public NativeSessionWriter(NdkCacheStore cache, boolean autoFlush) {
    this.cache = cache;
    this.autoFlush = autoFlush;
  }

  @Override
  public synchronized void a(String sessionId, String metaFilePath, long timestamp, c1_2 ndkController) {
    // The id is stored before the session object is built, so d() already sees it even if the
    // construction below throws.
    currentSessionId = sessionId;
    com.google.firebase.crashlytics.ndk.a_2 nativeSession = new com.google.firebase.crashlytics.ndk.a_2(this, sessionId, metaFilePath, timestamp, ndkController);
    if (autoFlush) {
      nativeSession.a();
    }
  }

  @Override
  public c_2 b(String sessionId) {
    return new s5_2(cache.getSessionFiles(sessionId), 29);
  }

  @Override
  public boolean c(String sessionId) {
    j4.c_2 metadata = cache.getSessionFiles(sessionId).metadata;
    // Stays false when the store returns no metadata for this id.
    boolean hasData = false;
    if (metadata != null) {
      File dataFile = (File) metadata.m;
      // Data counts as present if the file exists or the secondary entry is set
      if (dataFile != null && dataFile.exists() || metadata.n != null) {
        hasData = true;
      }
    }
    return hasData;
  }

  @Override
  public boolean d() {
    String id = currentSessionId;
    // Before the first call to a() the id is null, so this returns false without touching the
    // cache.
    return id != null && c(id);
  }
}
