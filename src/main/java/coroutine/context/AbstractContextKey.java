package coroutine.context;

import l6.l_2;

import p4.m0_2;

public abstract class AbstractContextKey implements Key {
    public final l_2 safeCast;
    public final Key topmostKey;

    public AbstractContextKey(Key baseKey, w0.a_2 safeCast) {
        m0_2.g("baseKey", baseKey);
        this.safeCast = safeCast;
        // Keys chain to the root. A key built on K1, which is itself built on a plain key K0, gets
        // topmostKey K0.
        this.topmostKey = (baseKey instanceof AbstractContextKey) ? ((AbstractContextKey)baseKey).topmostKey : baseKey;
    }
}
