/*
 * Holds one caster's address and descriptive fields, blanks them with reset, and orders casters by
 * country and then by name. A companion flag shared by all instances can move German entries to
 * the front.
 */
package de.eltarix.lib.core.ntrip

data class NtripCaster (var name : String, var hostOrIP : String, var portNr : Short,
                        var country : String, var info : String, var sendNMEA : Boolean, var isTLS : Boolean)
    : Comparable<NtripCaster> {

    fun reset() {
        name = ""
        hostOrIP = ""
        country = ""
        info = ""
        portNr = 0
        sendNMEA = false
        isTLS = false
    }

    override fun compareTo(other: NtripCaster): Int {
        // String compareTo is case-sensitive, so "austria" sorts after "Germany" when the flag is
        // off.
        var result = country.compareTo(other.country)

        if (result == 0) {
            return name.compareTo(other.name)
        }

        // Reached only when countries differ. With the switch on, a caster from Deutschland or
        // Germany, in any case, sorts before one that is from neither.
        if (sortGermanyFirst) {
            val thisGerman = (country.compareTo("Deutschland", ignoreCase = true) == 0) || (country.compareTo("Germany", ignoreCase = true) == 0)
            val otherGerman = (other.country.compareTo("Deutschland", ignoreCase = true) == 0) || (other.country.compareTo("Germany", ignoreCase = true) == 0)
            if (thisGerman && !otherGerman) {
                result = -1
            } else if (otherGerman && !thisGerman) {
                result = 1
            }
        }

        return result
    }

    companion object {
        /**
         * Read on every comparison where countries differ, so changing it alters the ordering of
         * all later sorts.
         */
        var sortGermanyFirst = false
    }
}
