package de.eltarix.lib.core.ntrip

data class NtripConnect (var hostOrIP : String, var portNr : Short, var mountPoint : String,
                         var isTLS : Boolean) {

    fun reset() {
        hostOrIP = ""
        mountPoint = ""
        portNr = 0
        isTLS = false
    }

    /**
     * TLS is ignored unless compareTLS is true, since a null rhsTLS skips that check.
     */
    fun isEqual(ntripData: NtripConnect, compareTLS : Boolean = false) : Boolean {
        var rhsTLS : Boolean? = null
        if (compareTLS) {
            rhsTLS = ntripData.isTLS
        }
        return isEqual(ntripData.hostOrIP, ntripData.portNr, ntripData.mountPoint, rhsTLS)
    }

    /**
     * Host and mount compare ignoring case, the port exactly.
     */
    fun isEqual(host : String, rhsPort : Short, mount: String, rhsTLS: Boolean? = null) : Boolean {
        var result = true

        // It's still okay (no difference for comparison as result)
        //  when at least a tls state via rhsTLS is given and when it's equal (or when rhs isn't used)
        if (result && ((rhsTLS != null)) && (rhsTLS != isTLS)) {
            result = false
        }
        if (result && (host.compareTo(hostOrIP, ignoreCase = true) != 0)) {
            result = false
        }
        if (result && (rhsPort != portNr)) {
            result = false
        }
        // Now the host, the port is equal. if also the mount is equal, true can be returned
        if (result && (mount.compareTo(mountPoint, ignoreCase = true) != 0)) {
            // No equality for mount compare string, but this might have not only differences with slashes
            var thisMount = mountPoint
            var rhsCompare = mount
            // use the mount without leading separator if needed to compare
            if (rhsCompare.startsWith("/")) {
                rhsCompare = rhsCompare.substring(1)
            }
            if (thisMount.startsWith("/")) {
                thisMount = thisMount.substring(1)
            }
            // Example: "/MNT1" and "mnt1" both lose the slash and match ignoring case; only one
            // leading slash is dropped.
            result = (thisMount.compareTo(rhsCompare, ignoreCase = true) == 0)
        }
        return result
    }

    companion object {
        fun createFromString(connectData : String) : NtripConnect? {
            // Expected form is host:port:mount:tls, e.g. "host:2101:MNT:1"; fields after the
            // fourth are ignored.
            val connectionDataList = connectData.split( ":" )

            // At least 4 elements needed
            if (connectionDataList.size >= 4) {
                val host  = connectionDataList[0]
                // Ports above 32767 do not fit a Short, so the whole string is rejected.
                val port  = connectionDataList[1].toShortOrNull()

                // If port number could not correctly be parsed
                if (port == null) {
                    return null
                }

                val mount = connectionDataList[2]
                // Only an exact "1" means TLS.
                val isTLS = ("1" == connectionDataList[3])

                return NtripConnect(host, port, mount, isTLS)
            }
            return null
        }
    }
}
