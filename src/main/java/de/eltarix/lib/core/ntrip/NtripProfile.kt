/*
 * Holds one NTRIP login profile and turns it into a tab-separated text line and back. asSingleLine
 * writes seven fields plus an EOL marker, and createFromString reads the first seven tokens of
 * such a line, trimming the space placeholders back to empty. assign copies every field from
 * another profile, reset blanks them, and profiles sort by name alone.
 */
package de.eltarix.lib.core.ntrip

import java.util.StringTokenizer

data class NtripProfile (var name : String, var hostOrIP : String, var portNr : Short, var mountPoint : String,
                         var isTLS : Boolean, var userName : String, var password : String)
    : Comparable<NtripProfile> {
    fun asSingleLine() : String {
        val sb = StringBuilder(500)

        // Note: When there's an empty string, unfortunately there are two tab separator immediately adjoining.
        //  Insert a space then.
        sb.append(name.replace("\t","").ifEmpty{" "}).append("\t")
        sb.append(hostOrIP.replace("\t","").ifEmpty{" "}).append("\t")
        sb.append(portNr).append("\t")
        sb.append(mountPoint.replace("\t","").ifEmpty{" "}).append("\t")
        sb.append(if (isTLS) 1 else 0).append("\t")
        sb.append(userName.replace("\t","").ifEmpty{" "}).append("\t")
        sb.append(password.replace("\t","").ifEmpty{" "}).append("\t")
        // dummy string
        sb.append("EOL").append("\n")

        return sb.toString()
    }

    fun assign(other: NtripProfile) {
        this.name        = other.name
        this.hostOrIP    = other.hostOrIP
        this.mountPoint  = other.mountPoint
        this.userName    = other.userName
        this.password    = other.password
        this.portNr      = other.portNr
        this.isTLS       = other.isTLS
    }

    fun reset() {
        name        = ""
        hostOrIP    = ""
        mountPoint  = ""
        userName    = ""
        password    = ""
        portNr      = 0
        isTLS       = false
    }

    override fun compareTo(other: NtripProfile): Int {
        return name.compareTo(other.name)
    }

    companion object {
        fun createFromString(profileData : String) : NtripProfile? {
            // StringTokenizer skips empty tokens between adjacent tabs, which is why asSingleLine
            // writes a space for empty fields; without it, later fields would shift left.
            val tokenizer : StringTokenizer = StringTokenizer(profileData, "\t")

            // At least 7 elements needed
            if (tokenizer.countTokens() >= 7) {
                val pName = tokenizer.nextToken().trim()
                val pHostOrIP = tokenizer.nextToken().trim()

                // The port token is not trimmed, so anything that is not a valid Short, such as
                // "70000" or " 2101", falls back to 2101.
                val pPortNr = tokenizer.nextToken().toShortOrNull() ?: 2101.toShort()

                val pMountPoint = tokenizer.nextToken().trim()

                val pIsTLS = (tokenizer.nextToken().toIntOrNull() == 1)

                val pUserName = tokenizer.nextToken().trim()
                // Only leading whitespace is removed, so the space placeholder becomes empty while
                // trailing spaces in a password survive.
                val pPassword = tokenizer.nextToken().trimStart()

                // no need to read: asSingleLine() always appends an "EOL" token

                return NtripProfile(
                    pName, pHostOrIP, pPortNr, pMountPoint, pIsTLS, pUserName, pPassword
                )
            }
            // Fewer than seven tokens gives null; the trailing EOL token is not required.
            return null
        }
    }
}
