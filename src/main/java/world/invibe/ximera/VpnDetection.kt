package world.invibe.ximera

object VpnDetection {
    private val dexNeedles: List<ByteArray> = listOf(
        // VPN-related API constants, interface names and method/class names.
        "TRANSPORT_VPN",
        "TYPE_VPN",
        "NET_CAPABILITY_NOT_VPN",
        "tun0",
        "ppp0",
        "ipsec0",
        "isVpnConnected",
        "isVpnActive",
        "detectVpn",
        "checkVpn",
        "VpnDetector",
        // English strings asking the user to disable VPN.
        "disable VPN",
        "Disable VPN",
        "turn off VPN",
        "Turn off VPN",
        "VPN detected",
        "VPN is enabled",
        // Russian strings for the same condition.
        "отключите VPN",
        "Отключите VPN",
        "выключите VPN",
        "Выключите VPN",
        "обнаружен VPN",
    ).map { it.encodeToByteArray() }

    // Each manifest needle is searched both as UTF-8 and as UTF-16LE.
    private val manifestNeedles: List<ByteArray> = listOf(
        "android.net.VpnService",
        "android.net.VpnManager",
    ).flatMap { listOf(it.encodeToByteArray(), encodeUtf16Le(it)) }

    /**
     * The byte search is case-sensitive, hence both capitalisations among the needles, and the
     * Cyrillic needles match only UTF-8 text.
     */
    fun haystackIndicatesVpnCheck(data: ByteArray): Boolean =
        dexNeedles.any { byteIndexOf(data, it) >= 0 }

    fun manifestIndicatesVpnCheck(data: ByteArray): Boolean =
        manifestNeedles.any { byteIndexOf(data, it) >= 0 }

    /**
     * Removes from [currentExcluded] the packages listed in [previousAutoDirect], except those in [sticky].
     *
     * Entries of [previousAutoDirect] and [sticky] are trimmed and blank ones are ignored. If nothing is
     * left to remove, [currentExcluded] is returned unchanged.
     */
    fun dropScanAutoDirect(
        currentExcluded: List<String>,
        previousAutoDirect: Collection<String>,
        sticky: Collection<String> = emptyList(),
    ): List<String> {
        // A sticky package survives even if it was auto-direct before: previous [" a", "b"] with
        // sticky ["b "] removes only "a".
        val keepSticky = sticky.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val stale = previousAutoDirect.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && it !in keepSticky }
            .toSet()
        // With nothing stale, the same list instance comes back rather than a copy.
        if (stale.isEmpty()) return currentExcluded
        // Only exact matches are removed, since entries of currentExcluded are not trimmed.
        return currentExcluded.filter { it !in stale }
    }
}
