package de.eltarix.lib.core.bt;

import android.os.Handler;
import android.os.Looper;

import l6.a_2;

import m6.i_2;

/**
 * Supplies a Handler bound to the main looper, so runnables posted to it run on the UI thread.
 */
final class MainHandlerProvider extends i_2 implements a_2 {
    public static final MainHandlerProvider INSTANCE = new MainHandlerProvider();

    public MainHandlerProvider() {
        super(0);
    }

    @Override
    public final Handler invoke() {
        return new Handler(Looper.getMainLooper());
    }
}
