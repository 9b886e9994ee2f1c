package coroutine.context;

import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function2;

/**
 * Context for the coroutine: a set of [Element] instances accessed by [Key].
 */
public interface CoroutineContext {
    /**
     * Returns the element with the given [key] from this context or `null`.
     */
    Element get(Key key);

    /**
     * The empty context returns itself here, whatever the key.
     */
    CoroutineContext minusKey(Key key);

    /**
     * Accumulates entries of this context starting with [initial] value and applying [operation].
     */
    Object fold(Object initial, Function2 operation);

    /**
     * The empty context returns the argument unchanged.
     */
    CoroutineContext plus(CoroutineContext context);
}
