/*
 * Holds the resource id of the selected radio button and maps it to a name through two parallel
 * arrays, where the name at index i belongs to the id at index i. Until addRadioButtons is called,
 * and for any id not in the array, both getters return null.
 */
package de.eltarix.lib.mvvm.binding.livedata;

import kotlin.collections.ArraysKt;

public final class LiveRadioGroup extends LiveDataField<Integer> {
    private String[] m_ButtonNames;
    private int[] m_ButtonResIDs;

    public final void addRadioButtons(int[] buttonResIDs, String[] buttonNames) {
        this.m_ButtonResIDs = buttonResIDs;
        this.m_ButtonNames = buttonNames;
    }

    public final String getValueName() {
        int foundIndex;
        Integer current = (Integer) getValue();
        if (current == null) {
            return null;
        }
        // Starting at -1 makes getOrNull return null when no ids are registered or the id is not
        // found by the linear scan.
        int index = -1;
        int[] resIds = this.m_ButtonResIDs;
        if (resIds != null) {
            int intValue = current.intValue();
            int length = resIds.length;
            int pos = 0;
            while (true) {
                if (pos < length) {
                    if (intValue == resIds[pos]) {
                        foundIndex = pos;
                        break;
                    }
                    pos++;
                } else {
                    foundIndex = -1;
                    break;
                }
            }
            index = foundIndex;
        }
        String[] names = this.m_ButtonNames;
        if (names != null) {
            // getOrNull also covers a names array shorter than the ids: ids {10,20,30}, names
            // {"a","b"} and value 30 give index 2 and null.
            return ArraysKt.getOrNull(names, index);
        }
        return null;
    }

    public final Integer getValueResId() {
        boolean found = false;
        Integer current = (Integer) getValue();
        if (current == null) {
            return null;
        }
        int[] resIds = this.m_ButtonResIDs;
        if (resIds != null) {
            int intValue = current.intValue();
            int length = resIds.length;
            int pos = 0;
            while (true) {
                if (pos < length) {
                    if (intValue != resIds[pos]) {
                        pos++;
                    } else {
                        break;
                    }
                } else {
                    pos = -1;
                    break;
                }
            }
            // The value is returned only if it matches one of the registered ids.
            if (pos >= 0) {
                found = true;
            }
        }
        if (found) {
            return current;
        }
        return null;
    }
}
