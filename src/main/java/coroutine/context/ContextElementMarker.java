/*
 * Marks a context element type and fixes its index at zero.
 */
package coroutine.context;

import kotlin.coroutines.CoroutineContext.Element;

public interface ContextElementMarker extends Element {
    int index = computeIndex();

    static int computeIndex()
    {
        return 0;
    }
}
