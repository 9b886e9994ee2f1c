package androidx.recyclerview.widget;

/**
 * A prefetch task as SortComparator mode 2 orders it: a = immediate, b = view velocity, c = distance
 * to the item, d = the RecyclerView it is for.
 */
public final class s {
    public boolean a;
    public int b;
    public int c;
    public RecyclerView d;
}
