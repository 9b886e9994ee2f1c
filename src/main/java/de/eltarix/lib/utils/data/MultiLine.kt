/*
 * Holds two lines of text that can arrive as one delimited string. Equality and hashCode are based
 * on line1, and a plain String equals a MultiLine when it matches line1.
 */
package de.eltarix.lib.utils.data

/**
 * Keeps two line texts in one string value: The values are splitted by a delimiter (default: #).
 */
data class MultiLine (var line1: String,
                      var line2: String = "",
                      private val m_Delimiter: String = "#") {

    init {
        // Example: "a # b" gives line1 "a" and line2 "b". This replaces any line2 argument, and
        // parts after the second are dropped.
        if (line1.contains(m_Delimiter)) {
            val sarr = line1.split(m_Delimiter)
            if (sarr.size > 0) {
                line1 = sarr[0].trim()
            }
            if (sarr.size > 1) {
                line2 = sarr[1].trim()
            }
        }
    }

    override fun equals(other: Any?) : Boolean {
        return when {
            this === other -> true
            other is MultiLine -> (line1 == other.line1) && (line2 == other.line2)
            other is String -> (line1 == other)
            else -> false
        }
    }

    override fun hashCode(): Int = line1.hashCode()

    override fun toString(): String = line1

}
