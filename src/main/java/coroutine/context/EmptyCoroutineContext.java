/*
 * Implements the context with no elements as a shared stateless singleton. Lookups find nothing,
 * and fold hands back its initial value. Adding a context yields that context, and removing a key
 * yields this instance.
 */
package coroutine.context;

import java.io.Serializable;

import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable
{
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public final Element get(final Key key)
    {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public final Object fold(
            Object initial,
            Function2 operation
    )
    {
        // There are no elements, so the operation is never called.
        return initial;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context)
    {
        Intrinsics.checkNotNullParameter(context, "context");
        // The empty context is the identity for plus, so INSTANCE.plus(ctx) returns ctx itself.
        return context;
    }

    @Override
    public final CoroutineContext minusKey(final Key key)
    {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }

    @Override
    public final int hashCode()
    {
        // A constant hash fits a class that has no fields.
        return 0;
    }

    @Override
    public final String toString()
    {
        return "EmptyCoroutineContext";
    }
}
