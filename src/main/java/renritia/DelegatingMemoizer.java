package renritia;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Not serializable; after the first get the delegate is dropped, and toString then shows the
 * result instead.
 */
public final class DelegatingMemoizer implements Supplier {

    public volatile Supplier delegate;
    public volatile boolean initialized;
    // "value" does not need to be volatile; visibility piggy-backs
    // on volatile read of "initialized".
    public Object value;

    public DelegatingMemoizer(Supplier delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object get() {
        // A 2-field variant of Double Checked Locking.
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    // Throws NullPointerException when built with a null delegate; the delegate is
                    // cleared only after initialized is true, so later calls never get here.
                    Object t = Objects.requireNonNull(delegate).get();
                    value = t;
                    // The flag is set after value and before the delegate is cleared; readers that
                    // see true read value without locking.
                    initialized = true;
                    // Release the delegate to GC.
                    delegate = null;
                    return t;
                }
            }
        }
        return value;
    }

    @Override
    public String toString() {
        Object delegate = this.delegate;
        if (delegate == null) {
            delegate = "<supplier that returned " + value + ">";
        }

        return "Suppliers.memoize(" + delegate + ")";
    }
}
