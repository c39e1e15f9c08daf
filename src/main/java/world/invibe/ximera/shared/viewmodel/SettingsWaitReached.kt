package world.invibe.ximera.shared.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first

/**
 * Suspends until the first status the predicate accepts, then returns it.
 */
internal suspend fun settingsWaitReached(sawConnecting: Ref.BooleanRef): VpnStatus =
    VpnStateHolder.status.first { status -> settingsWaitReachedPredicate(status, sawConnecting) }
