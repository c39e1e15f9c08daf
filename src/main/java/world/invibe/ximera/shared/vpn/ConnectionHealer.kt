/*
 * Runs a connect attempt in a loop that turns each failure into a recovery plan, applies that
 * plan's setting changes and retries until the attempt succeeds, the policy stops retrying, or
 * cancel() is called. beginHeal classifies the error and builds a plan from the current relay, DoH
 * and fragmentation settings. applyPlan changes those settings through VpnStateHolder, and
 * finishFailure or finishSuccess settle the heal UI. The cancelled and sessionHealed flags are
 * shared across threads and are cleared by resetForNewConnect, which run calls first.
 */
package world.invibe.ximera.shared.vpn

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import world.invibe.ximera.shared.net.BootstrapChannels
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.VpnStateHolder

/**
 * Drives self-healing: classify failure → apply settings → retry connect.
 */
object ConnectionHealer {
    /**
     * Checked between steps so that a cancel stops further actions and retries. Only cancel() sets
     * it and only resetForNewConnect clears it.
     */
    @Volatile
    var cancelled: Boolean = false
        private set
    /**
     * Set by markSocksFallback. When true, run skips the checking-internet UI after a successful
     * attempt, so the fallback message stays shown.
     */
    @Volatile
    var sessionHealed: Boolean = false

    fun isRu(): Boolean = VpnStateHolder.getEffectiveLanguage().startsWith("ru")

    fun currentSettings(): HealSettings = HealSettings(
        relayEnabled = VpnStateHolder.relayEnabled.value,
        dohEnabled = VpnStateHolder.dohEnabled.value,
        fragmentationEnabled = VpnStateHolder.useFragmentation.value,
    )

    /**
     * Must run before each new connect, so that a cancel or fallback from the previous session
     * does not end or alter this one.
     */
    fun resetForNewConnect() {
        cancelled = false
        sessionHealed = false
        VpnStateHolder.setHealUi(ConnectionHealPolicy.connectingUi(isRu()))
    }

    fun cancel() {
        cancelled = true
        VpnStateHolder.clearHealUi()
    }

    /**
     * busy mirrors canHeal, so a plan with nothing to try shows its message without a busy state.
     * alreadyConnected only feeds classify.
     */
    fun beginHeal(error: Throwable, alreadyConnected: Boolean = false): HealPlan {
        val kind = ConnectionHealPolicy.classify(error.message, alreadyConnected)
        val plan = ConnectionHealPolicy.plan(kind, currentSettings(), isRu())
        ConnectionLog.w("Heal: $kind — ${error.message ?: error::class.simpleName}")
        ConnectionLog.i(plan.explanation)
        VpnStateHolder.setHealUi(
            ConnectionHealUi(
                headline = plan.title,
                detail = plan.explanation,
                busy = plan.canHeal,
            ),
        )
        return plan
    }

    fun beginNoInternetHeal(): HealPlan {
        val plan = ConnectionHealPolicy.plan(ConnectionProblemKind.NO_INTERNET, currentSettings(), isRu())
        ConnectionLog.w("Heal: tunnel up but no internet")
        ConnectionLog.i(plan.explanation)
        VpnStateHolder.setHealUi(ConnectionHealPolicy.healingNoInternetUi(isRu()))
        return plan
    }

    /**
     * Applies actions in plan order with a 450 ms pause after each. With no actions, it only
     * refreshes bootstrap if asked and waits 300 ms. Cancelled is checked before each action and
     * stops the rest.
     */
    suspend fun applyPlan(plan: HealPlan, refreshBootstrap: Boolean = true) {
        if (cancelled) return
        if (plan.actions.isEmpty()) {
            VpnStateHolder.setHealUi(ConnectionHealPolicy.retryingUi(isRu()))
            if (refreshBootstrap) refreshBootstrap()
            delay(300)
            return
        }
        for (action in plan.actions) {
            if (cancelled) return
            VpnStateHolder.setHealUi(ConnectionHealPolicy.progressUi(action, isRu()))
            ConnectionLog.i(ConnectionHealPolicy.progressLabel(action, isRu()))
            applyAction(action)
            delay(450)
        }
        // Avoids a second refresh when the plan already ran REFRESH_BOOTSTRAP through applyAction.
        if (refreshBootstrap && HealAction.REFRESH_BOOTSTRAP !in plan.actions) {
            refreshBootstrap()
        }
        if (!cancelled) {
            VpnStateHolder.setHealUi(ConnectionHealPolicy.retryingUi(isRu()))
        }
    }

    suspend fun applyAction(action: HealAction) {
        when (action) {
            HealAction.ENABLE_RELAY -> VpnStateHolder.setRelayEnabled(true)
            HealAction.DISABLE_DOH -> VpnStateHolder.setDohEnabled(false)
            HealAction.ENABLE_FRAGMENTATION -> VpnStateHolder.setUseFragmentation(true)
            HealAction.REFRESH_BOOTSTRAP -> refreshBootstrap()
        }
    }

    fun onConnected() {
        VpnStateHolder.setHealUi(ConnectionHealPolicy.checkingInternetUi(isRu()))
    }

    fun markSocksFallback() {
        VpnStateHolder.setHealUi(ConnectionHealPolicy.socksFallbackUi(isRu()))
        sessionHealed = true
    }

    fun finishSuccess() {
        VpnStateHolder.clearHealUi()
    }

    /**
     * With a healable plan the message is the exhausted text. With an unhealable plan it is the
     * plan's explanation. With no plan it is the error message, or the failed title if that
     * message is null.
     */
    fun finishFailure(plan: HealPlan?, error: Throwable) {
        val ru = isRu()
        val message = when {
            plan != null -> if (plan.canHeal) {
                ConnectionHealPolicy.exhaustedMessage(plan, ru)
            } else {
                plan.explanation
            }
            else -> error.message ?: ConnectionHealPolicy.failedTitle(ru)
        }
        ConnectionLog.e(message)
        VpnStateHolder.recordTransportFailure(message)
        VpnStateHolder.setHealUi(
            ConnectionHealUi(
                headline = plan?.title ?: ConnectionHealPolicy.failedTitle(ru),
                detail = message,
                busy = false,
            ),
        )
    }

    /**
     * A refresh failure is logged and swallowed so healing continues. The control-plane working
     * URL is reset either way.
     */
    private suspend fun refreshBootstrap() {
        try {
            BootstrapChannels.refresh()
        } catch (e: Exception) {
            ConnectionLog.w("Bootstrap refresh skipped: ${e.message}")
        }
        ControlPlaneClient.resetWorkingUrl()
    }

    /**
     * Full automatic recovery flow. [attempt] should throw on connection/internet failure.
     */
    suspend fun run(attempt: suspend () -> Unit): HealOutcome {
        resetForNewConnect()
        // Counts plans already applied and is passed to shouldRetry, which decides when to give
        // up.
        var retries = 0

        while (true) {
            if (cancelled) return HealOutcome.CANCELLED

            try {
                attempt()
                if (cancelled) return HealOutcome.CANCELLED
                if (!sessionHealed) {
                    onConnected()
                }
                return HealOutcome.CONNECTED
            } catch (e: CancellationException) {
                // Only timeouts are healed. Any other CancellationException is rethrown so
                // coroutine cancellation still propagates.
                if (e is TimeoutCancellationException) {
                    // A failure after the user cancelled is no failure to heal or to show.
                    if (cancelled) return HealOutcome.CANCELLED
                    // Wrapped as a plain Exception so beginHeal and finishFailure treat a timeout
                    // like any other connect failure.
                    val timeout = Exception(e.message ?: "timed out", e)
                    val plan = beginHeal(timeout)
                    if (ConnectionHealPolicy.shouldRetry(plan, retries) && !cancelled) {
                        retries += 1
                        // With refreshBootstrap false, bootstrap is refreshed only when the plan
                        // itself lists REFRESH_BOOTSTRAP.
                        applyPlan(plan, refreshBootstrap = false)
                        continue
                    }
                    finishFailure(plan, timeout)
                    // A cancel that arrives while failing still reports CANCELLED, even though the
                    // failure UI was already set.
                    return if (cancelled) HealOutcome.CANCELLED else HealOutcome.FAILED
                }
                throw e
            } catch (e: Exception) {
                if (cancelled) return HealOutcome.CANCELLED
                val plan = beginHeal(e)
                if (ConnectionHealPolicy.shouldRetry(plan, retries) && !cancelled) {
                    retries += 1
                    applyPlan(plan, refreshBootstrap = false)
                    continue
                }
                finishFailure(plan, e)
                return if (cancelled) HealOutcome.CANCELLED else HealOutcome.FAILED
            }
        }
    }
}
