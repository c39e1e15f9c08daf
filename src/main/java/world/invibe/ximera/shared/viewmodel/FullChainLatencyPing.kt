package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient

/** Результат ping control-plane; Unit, если запрос упал с исключением. */
internal suspend fun pingFullChain(cp: ControlPlaneClient): Any? =
    try {
        cp.ping()
    } catch (_: Exception) {
        // Only Exception is caught, so Error subclasses still propagate; Unit marks the failure.
        Unit
    }
