/*
 * Reachability states of a server; pickBestLocation ranks ONLINE first, then PINGING, then
 * OFFLINE.
 */
package world.invibe.ximera.shared.viewmodel

enum class ServerReachabilityStatus { PINGING, ONLINE, OFFLINE }
