/*
 * Provides a context element that acts as its own one-entry context. Lookup, key removal and
 * combining are handed to the Kotlin element defaults, which use the key given at construction.
 * Folding runs the operation once on the initial value and this element.
 */
package coroutine.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function2;

public abstract class AbstractContextElement implements Element {
    public final Key key;

    public AbstractContextElement(final Key key) {
        this.key = key;
    }

    @Override
    public CoroutineContext minusKey(final Key key)
    {
        return Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public Element get(final Key key)
    {
        return Element.DefaultImpls.get(this, key);
    }

    @Override
    public final Key getKey()
    {
        return key;
    }

    @Override
    public final CoroutineContext plus(final CoroutineContext context)
    {
        return Element.DefaultImpls.plus(this, context);
    }

    @Override
    public final Object fold(Object initial, Function2 operation)
    {
        // With one element, fold(acc, op) comes down to a single call, op(acc, this), and returns
        // that call's result.
        return operation.invoke(initial, this);
    }
}
