/*
 * Holds integer-keyed entries in list order and adds lookups on top of ArrayList: by key, by value
 * and by checked index, each a linear scan or bounds check that returns null rather than throwing.
 * The Object overloads of contains, indexOf, lastIndexOf and remove pass only Int2Any arguments on
 * to the typed overloads, which delegate to ArrayList.
 */
package de.eltarix.lib.utils.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public final class Int2AnyList extends ArrayList<Int2Any> {

    public int getSize() {
        return super.size();
    }

    /**
     * The first entry with a matching key wins; null means either no match or a stored null value.
     */
    public final Object getValueByKey(int aJsonKey) {
        Iterator<Int2Any> elemIter = iterator();
        while (elemIter.hasNext()) {
            Int2Any elem = elemIter.next();
            if(elem.getKey() == aJsonKey) return elem.getValue();
        }
        return null;
    }

    public final Int2Any getItemByIndex(int aIndex) {
        // Out of range, say index 3 in a three-entry list, gives null instead of an exception.
        if(aIndex < 0 || aIndex >= size()) return null;
        return get(aIndex);
    }

    public final Integer getKeyByValue(final Object value) {
        Iterator<Int2Any> elemIter = iterator();
        while (elemIter.hasNext()) {
            Int2Any elem = elemIter.next();
            // Objects.equals lets a null argument match the first entry holding null.
            if(Objects.equals(elem.getValue(), value)) return elem.getKey();
        }
        return null;
    }

    public final Int2Any remove_2(int index) {
        return removeAt(index);
    }

    @Override
    public final int size() {
        return getSize();
    }

    public Int2Any removeAt(int i) {
        return remove(i);
    }

    public boolean remove(Int2Any int2Any) {
        return super.remove(int2Any);
    }

    public boolean contains(Int2Any int2Any) {
        return super.contains(int2Any);
    }

    public int indexOf(Int2Any int2Any) {
        return super.indexOf(int2Any);
    }

    public int lastIndexOf(Int2Any int2Any) {
        return super.lastIndexOf(int2Any);
    }

    @Override
    public final boolean contains(Object obj) {
        // Null and other types give false without reaching ArrayList.
        if (obj instanceof Int2Any) {
            return contains((Int2Any) obj);
        }
        return false;
    }

    @Override
    public final int indexOf(Object obj) {
        if (obj instanceof Int2Any) {
            return indexOf((Int2Any) obj);
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj instanceof Int2Any) {
            return lastIndexOf((Int2Any) obj);
        }
        return -1;
    }

    @Override
    public final boolean remove(Object obj) {
        if (obj instanceof Int2Any) {
            return remove((Int2Any) obj);
        }
        return false;
    }
}
