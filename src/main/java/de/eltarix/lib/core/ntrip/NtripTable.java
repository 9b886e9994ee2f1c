/*
 * Wraps a native NTRIP table object: the constructor creates it and attaches its address through
 * JniBase, and implDestroyJNI releases it. The two loaders pass that address to native code for
 * caster and stream lists, and both return null when isAttached() is false.
 */
package de.eltarix.lib.core.ntrip;

import de.eltarix.lib.shared.jni.JniBase;

public final class NtripTable extends JniBase {
    private final native long jniCreate();
    private final native void jniDestroy(long nativeInstance);
    private final native NtripCaster[] jniLoadCasters(long nativeInstance);
    private final native NtripSource[] jniLoadStreams(long nativeInstance, String hostOrIP, short port);

    public NtripTable() {
        super();
        attachJNI(jniCreate());
    }

    @Override
    public void implDestroyJNI(long nativeInstance) {
        jniDestroy(nativeInstance);
    }

    public final NtripCaster[] loadCasters() {
        return isAttached() ? jniLoadCasters(getNativeAddress()) : null;
    }

    public final NtripSource[] loadStreams(String hostOrIP, short port) {
        return isAttached() ? jniLoadStreams(getNativeAddress(), hostOrIP, port) : null;
    }
}
