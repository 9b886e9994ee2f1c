/*
 * A Serializable Supplier that returns the instance given at construction on every call. Equality
 * and hashing are value-based, so two suppliers holding equal instances compare equal.
 */
package renritia;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

public final class FixedSupplier implements Supplier, Serializable {

    public final Object instance;

    /**
     * @param instance  The object that is used as the constant value
     */
    public FixedSupplier(Object instance) {
        this.instance = instance;
    }

    @Override
    public Object get() {
        return instance;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FixedSupplier) {
            FixedSupplier that = (FixedSupplier) obj;
            return Objects.equals(this.instance, that.instance);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode of a one-element array gives 31 plus the instance's hash, or 31 for
        // null. This matches equals, which treats two null instances as equal.
        return Arrays.hashCode(new Object[]{instance});
    }

    @Override
    public String toString() {
        return "Suppliers.ofInstance(" + instance + ")";
    }
}
