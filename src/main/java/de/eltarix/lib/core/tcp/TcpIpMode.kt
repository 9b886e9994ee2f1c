package de.eltarix.lib.core.tcp

/** TCP/IP socket connection data. */
data class TcpIpMode(
    var hostName: String = "",
    var ipAddress: String = "",
    var portNr: Short = 0,
    var connectTimeout: Int = 1000)
