/*
 * The VPN connection states; SpeedTelemetry tracks traffic only while the status is CONNECTED.
 */
package world.invibe.ximera.shared.viewmodel

enum class VpnStatus { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
