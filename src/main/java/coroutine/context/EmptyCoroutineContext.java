package coroutine.context;

import java.io.Serializable;

import l6.p_2;

import p4.m0_2;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable
{
    /**
     * Shared instance. The class has no state, so one instance serves all callers.
     */
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public final Element get(final Key key)
    {
        m0_2.g("key", key);
        return null;
    }

    @Override
    public final Object fold(
            Object initial,
            p_2 operation
    )
    {
        // There are no elements, so operation is never called and initial comes back as is.
        return initial;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context)
    {
        m0_2.g("context", context);
        // Empty is the identity for plus: the result is the argument itself.
        return context;
    }

    @Override
    public final CoroutineContext minusKey(final Key key)
    {
        m0_2.g("key", key);
        return this;
    }

    @Override
    public final int hashCode()
    {
        return 0;
    }

    @Override
    public final String toString()
    {
        return "EmptyCoroutineContext";
    }
}
