package androidx.databinding;

/**
 * Stand-in for the DataBindingComponent interface that the data-binding compiler generates. The
 * app declares no binding adapters of its own, so it has no members; callers pass null.
 */
public interface DataBindingComponent {
}
