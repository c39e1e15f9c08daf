/*
 * Merges server-reported and locally counted traffic usage, trusting the local count only for the
 * same account.
 */
package world.invibe.ximera.shared.viewmodel

/** Для одного аккаунта: max(сервер, локально). */
fun mergeTrafficUsed(serverUsed: Long, localUsed: Long, sameAccount: Boolean): Long =
    if (sameAccount) maxOf(serverUsed, localUsed) else serverUsed

/**
 * An empty saved token never matches, even when trafficAccount is also empty.
 */
fun trafficCountersBoundToAccount(savedToken: String, trafficAccount: String): Boolean =
    savedToken.isNotEmpty() && trafficAccount == savedToken
