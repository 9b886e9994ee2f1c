/*
 * Pairs a name with a property map. The static b builds a descriptor with an empty map. Equality
 * and hashing both combine the name with the map contents, so two descriptors are equal only when
 * both parts match. toString prints only the map's values, not its keys.
 */
package app.descriptor;

import java.util.Collections;
import java.util.Map;

import t2.h7;

public final class FieldDescriptor {

    public final String name;

    public final Map properties;

    public FieldDescriptor(String str, Map map) {
        this.name = str;
        this.properties = map;
    }

    public static h7 a(String str) {
        return new h7(str, 1);
    }

    public static FieldDescriptor b(String str) {
        return new FieldDescriptor(str, Collections.emptyMap());
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor fieldDescriptor = (FieldDescriptor) obj;
        return this.name.equals(fieldDescriptor.name) && this.properties.equals(fieldDescriptor.properties);
    }

    @Override
    public final int hashCode() {
        return this.properties.hashCode() + (this.name.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
    }
}
