/*
 * Builds a context key that carries a safe-cast function and the root key of its chain.
 */
package coroutine.context;

import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractContextKey implements Key {
    public final Function1 safeCast;
    public final Key topmostKey;

    public AbstractContextKey(Key baseKey, Function1 safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        this.safeCast = safeCast;
        // Chains collapse to one root: if C is built on B and B on A, C's topmostKey is A.
        this.topmostKey = (baseKey instanceof AbstractContextKey) ? ((AbstractContextKey)baseKey).topmostKey : baseKey;
    }
}
