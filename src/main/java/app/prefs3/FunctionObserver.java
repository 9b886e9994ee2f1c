package app.prefs3;

public final class FunctionObserver implements androidx.lifecycle.h0_2, m6.f_2 {
    public final int kind;
    public final l6.l_2 function;

    public FunctionObserver(int kind, l6.l_2 function) {
        super();
        this.kind = kind;
        this.function = function;
    }

    /**
     * Equality and hash code depend only on the wrapped function, so two instances wrapping the
     * same function are equal whatever their kind.
     */
    @Override
    public final boolean equals(Object other) {
        boolean result = true;
        if(this != other) {
            // The other object must implement both interfaces.
            if(other instanceof androidx.lifecycle.h0_2 && other instanceof m6.f_2) {
                return p4.m0_2.b(this.getFunctionDelegate(),
                        ((m6.f_2) other).getFunctionDelegate())?
                        result:false;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public final b6.a_2 getFunctionDelegate() {
        return this.function;
    }

    @Override
    public final int hashCode() {
        return this.getFunctionDelegate().hashCode();
    }

    @Override
    public final void onChanged(Object value) {
        this.function.invoke(value);
    }
}
