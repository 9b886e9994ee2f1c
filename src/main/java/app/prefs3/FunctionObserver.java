/*
 * Wraps a Kotlin one-argument function as a LiveData observer that hands each changed value
 * straight to the function. Equality and hash code both come from the wrapped function, so two
 * wrappers around the same function count as the same observer.
 */
package app.prefs3;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

public final class FunctionObserver implements Observer, FunctionAdapter {
    public final int kind;
    public final Function1 function;

    public FunctionObserver(int kind, Function1 function) {
        super();
        this.kind = kind;
        this.function = function;
    }

    @Override
    public final boolean equals(Object other) {
        boolean result = true;
        if(this != other) {
            // Any other observer that also exposes a function delegate is equal when the delegates
            // are equal; the kind field plays no part.
            if(other instanceof Observer && other instanceof FunctionAdapter) {
                return Intrinsics.areEqual(this.getFunctionDelegate(),
                        ((FunctionAdapter) other).getFunctionDelegate())?
                        result:false;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public final Function getFunctionDelegate() {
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
