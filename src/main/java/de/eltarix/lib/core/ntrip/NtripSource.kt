/*
 * Holds one mount point entry of an NTRIP source table in mutable fields that can be blanked in
 * place and sorted by mount point name alone.
 */
package de.eltarix.lib.core.ntrip

/**
 * Mount point entry of an NTRIP source table.
 */
data class NtripSource (
    var mountPoint: String,
    var identifier: String,
    var format: String,
    var fmtDetails: String,
    var navSystem:  String,
    var network: String,
    var country: String,
    var generator: String,
    var compression: String,
    var authentification: String,
    var sendNMEA: Boolean): Comparable<NtripSource> {


    /**
     * Clears every text field to an empty string and sendNMEA to false.
     */
    fun reset() {
        mountPoint = ""
        identifier = ""
        format = ""
        fmtDetails = ""
        navSystem = ""
        network = ""
        country = ""
        generator = ""
        compression = ""
        authentification = ""
        sendNMEA = false
    }

    /**
     * Case-sensitive lexicographic order, so "Zeta" sorts before "alpha".
     */
    override fun compareTo(other: NtripSource): Int {
        return this.mountPoint.compareTo(other.mountPoint)
    }

}
