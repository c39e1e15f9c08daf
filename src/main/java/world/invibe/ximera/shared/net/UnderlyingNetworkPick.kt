package world.invibe.ximera.shared.net

object UnderlyingNetworkPick {

    /**
     * Score an underlying (non-VPN) candidate. Higher wins; null excludes.
     * Validated +100, wifi +3, ethernet +2, cellular +1; internet
     * (usable path) gates eligibility.
     */
    fun score(candidate: UnderlyingNetworkCandidate): Int? {
        if (candidate.vpn) return null
        if (!candidate.internet) return null
        var score = 0
        // The validated bonus of 100 outweighs all transport bonuses together (6), so a validated
        // cellular network (101) beats an unvalidated wifi one (3).
        if (candidate.validated) score += 100
        if (candidate.wifi) score += 3
        if (candidate.ethernet) score += 2
        if (candidate.cellular) score += 1
        return score
    }

    /** Best-scoring underlying network, or null if none usable. */
    fun pick(candidates: List<UnderlyingNetworkCandidate>): UnderlyingNetworkCandidate? =
        candidates
            .mapNotNull { c -> score(c)?.let { c to it } }
            .maxByOrNull { it.second }
            ?.first

    fun describe(candidate: UnderlyingNetworkCandidate): String {
        // Only one link label appears; wifi wins over ethernet, and ethernet over cellular.
        val link = when {
            candidate.wifi -> "wifi"
            candidate.ethernet -> "ethernet"
            candidate.cellular -> "cellular"
            else -> "other"
        }
        return buildString {
            append(link)
            if (candidate.validated) append("+validated")
            if (candidate.internet) append("+internet")
        }
    }
}
