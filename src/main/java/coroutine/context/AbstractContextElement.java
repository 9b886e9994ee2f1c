package coroutine.context;

import com.google.android.gms.internal.measurement.y5_2;

import l6.p_2;

/**
 * A context holding exactly one element, itself. Its key is fixed at construction and is what
 * getKey returns.
 */
public abstract class AbstractContextElement implements Element {
    public final Key key;

    public AbstractContextElement(final Key key) {
        this.key = key;
    }

    @Override
    public CoroutineContext minusKey(final Key key)
    {
        return y5_2.n(this, key);
    }

    @Override
    public Element get(final Key key)
    {
        return y5_2.k(this, key);
    }

    @Override
    public final Key getKey()
    {
        return key;
    }

    @Override
    public final CoroutineContext plus(final CoroutineContext context)
    {
        return y5_2.q(this, context);
    }

    @Override
    public final Object fold(Object initial, p_2 operation)
    {
        return operation.f(initial, this);
    }
}
