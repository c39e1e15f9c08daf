package world.invibe.ximera.shared.vpn

/**
 * Классификация action стартового Intent сервиса: любой другой action,
 * в том числе `null`, считается восстановлением ([Kind.Restore]).
 * Восстановление разрешено только при сохранённой сессии и выданном VPN-consent.
 */
object AndroidVpnRestartPolicy {
    /**
     * Intent actions must match these strings exactly. Any other action is classified as Restore.
     */
    const val ACTION_CONNECT = "world.invibe.ximera.START"
    const val ACTION_DISCONNECT = "world.invibe.ximera.STOP"

    enum class Kind { Connect, Disconnect, Restore }

    fun classify(action: String?): Kind = when (action) {
        ACTION_CONNECT -> Kind.Connect
        ACTION_DISCONNECT -> Kind.Disconnect
        else -> Kind.Restore
    }

    fun shouldRestore(kind: Kind, hasToken: Boolean, vpnConsentGranted: Boolean): Boolean =
        kind == Kind.Restore && hasToken && vpnConsentGranted

    /**
     * Only an explicit disconnect is non-sticky, so the system may restart the service in every
     * other case.
     */
    fun returnSticky(kind: Kind): Boolean = kind != Kind.Disconnect

    /**
     * Autostart needs a saved token plus either auto-connect on boot or keep-alive.
     */
    fun shouldAutostartAfterBootOrUpdate(
        hasToken: Boolean,
        autoConnectOnBoot: Boolean,
        keepAlive: Boolean,
    ): Boolean = hasToken && (autoConnectOnBoot || keepAlive)
}
