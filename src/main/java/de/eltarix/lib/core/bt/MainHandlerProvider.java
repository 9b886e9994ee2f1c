/*
 * Initializer for BtConnection's Kotlin lazy Handler: each invoke builds a new Handler bound to
 * the main Looper, so work posted through it runs on the main thread.
 */
package de.eltarix.lib.core.bt;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class MainHandlerProvider extends Lambda<Handler> implements Function0<Handler> {
    public static final MainHandlerProvider INSTANCE = new MainHandlerProvider();

    public MainHandlerProvider() {
        super(0);
    }

    @Override
    public final Handler invoke() {
        // Each BtConnection's lazy calls this once, so each connection keeps a single Handler.
        return new Handler(Looper.getMainLooper());
    }
}
