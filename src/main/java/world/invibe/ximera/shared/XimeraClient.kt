/*
 * Connects a VPN session and keeps it running. It authenticates with the control plane, derives
 * keys and builds a list of connection attempts without frozen hops, then tries those attempts
 * group by group until a data-plane client completes its handshake and passes the exit TCP probe.
 * The winning client is served through a local SOCKS5 server on port 1080. Off Android, it also
 * gets a system TUN tunnel, and the system proxy is used when the TUN is not started or carries no
 * DNS/TCP traffic. Session state (the TUN, the SOCKS5 server, the data-plane client, the session
 * job, the winning attempt and the failover count) lives on the instance and is torn down by stop
 * and closeSession, while the stopped and failingOver flags stop late callbacks from acting on a
 * session that is ending.
 */
package world.invibe.ximera.shared

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import world.invibe.ximera.isAndroidPlatform
import world.invibe.ximera.nowMillis
import world.invibe.ximera.setKillSwitchBlocking
import world.invibe.ximera.setSystemProxy
import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.net.ConnectAttempt
import world.invibe.ximera.shared.net.ConnectRace
import world.invibe.ximera.shared.net.ConnectionFallback
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.net.DataPlaneSessionRegistrar
import world.invibe.ximera.shared.net.EndpointDirectory
import world.invibe.ximera.shared.net.FrozenHops
import world.invibe.ximera.shared.net.Socks5Server
import world.invibe.ximera.shared.net.StealthHandshake
import world.invibe.ximera.shared.net.StealthSni
import world.invibe.ximera.shared.net.tun.SystemVpnSession
import world.invibe.ximera.shared.net.tun.startSystemVpnTunnel
import world.invibe.ximera.shared.net.tun.VpnBypassHosts
import world.invibe.ximera.shared.protocol.SessionControl
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.viewmodel.ConnectionFailureReporter
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus
import world.invibe.ximera.shared.vpn.ConnectionHealer
import world.invibe.ximera.shared.vpn.TunnelInternetWatchdog

/**
 * The constructor URLs are used only when no preferred server is known. The token is sent both
 * when authenticating and when reporting presence. A non-blank preferredServerAddress takes
 * priority over the last server the user connected to.
 */
class XimeraClient(
    private val controlPlaneUrls: List<String>,
    internal val token: String,
    private val preferredServerAddress: String? = null,
) {
    /**
     * Holds the session SupervisorJob, which is a child of the caller's job. Cancelling it stops
     * the SOCKS5 server and the receive coroutine launched in sessionScope.
     */
    private var job: Job? = null
    private var socks5Server: Socks5Server? = null
    private var currentDpClient: DataPlaneClient? = null
    /**
     * Stays null on Android, when the TUN could not be started, and after falling back to SOCKS.
     * fallbackDeadTunToSocks compares this field by identity to notice that the tunnel was
     * replaced.
     */
    internal var systemTun: SystemVpnSession? = null

    /**
     * Set by stop and read from the data-plane failure callback and from onTunnelFrozen. While it
     * is true, both of those do nothing.
     */
    @Volatile
    internal var stopped: Boolean = false

    /**
     * Set by onTunnelFrozen before a failover is launched, so failure callbacks from the outgoing
     * client are ignored.
     */
    @Volatile
    internal var failingOver: Boolean = false

    /**
     * Captured in start so that onTunnelFrozen can launch a failover in the caller's scope. While
     * it is null, no failover is attempted.
     */
    private var outerScope: CoroutineScope? = null

    /**
     * The attempt that won the race. It is marked in FrozenHops when its tunnel freezes, so a
     * later startOnIo skips it.
     */
    private var winningAttempt: ConnectAttempt? = null

    /**
     * Counts the failovers launched by onTunnelFrozen and is checked against MAX_FAILOVERS.
     */
    private var failovers: Int = 0

    /**
     * Records the outer scope, then runs the whole connect on the IO dispatcher as a fresh session
     * rather than a failover.
     */
    suspend fun start(scope: CoroutineScope) {
        outerScope = scope
        withContext(Dispatchers.IO) {
            startOnIo(scope, failover = false)
        }
    }

    /**
     * When failover is true, the running failure report and log session carry on. It throws if
     * authentication fails, if the session is neither registered nor has a ticket, or if every
     * attempt group fails.
     */
    internal suspend fun startOnIo(scope: CoroutineScope, failover: Boolean) {
        if (!failover) {
            ConnectionFailureReporter.start()
            ConnectionLog.beginSession()
        }
        // Blank strings count as absent. For example, a null constructor value and a blank last
        // server give null, and the control plane then picks the exit ("(auto)").
        val preferred = preferredServerAddress?.takeIf { it.isNotBlank() }
            ?: VpnStateHolder.lastServerAddress.value.takeIf { it.isNotBlank() }

        val authUrls = if (preferred != null) {
            Config.controlPlaneUrlsForServer(preferred)
        } else {
            controlPlaneUrls
        }
        // Clears the remembered working control-plane URL when a specific server is targeted,
        // because authUrls then come from that server.
        if (preferred != null) {
            ControlPlaneClient.resetWorkingUrl()
        }
        ConnectionLog.i("Target exit=${preferred ?: "(auto)"} cp=${authUrls.firstOrNull() ?: "(none)"}")
        val cpClient = ControlPlaneClient(authUrls)
        val params = cpClient.authenticate(token, preferredServerAddress = preferred)
        ConnectionLog.i("Authenticated: SessionId=${params.sessionId}")

        val crypto = CryptoManager(params)
        crypto.deriveKeys()
        ConnectionLog.i("Keys derived")

        val useRelay = VpnStateHolder.relayEnabled.value
        // The fallback catalog merges the servers returned with the session and the cached
        // directory catalog, with the authenticated primary server as the anchor.
        val fallbackCatalog = ConnectionFallback.catalogForPreferred(
            preferred = preferred,
            primary = params.server,
            available = ServerCatalog.fallbackConnectCatalog(
                params.server,
                params.availableServers + EndpointDirectory.shared.cachedCatalog(),
            ),
        )
        // The "- 1" leaves out one entry of the catalog. For example, a catalog of 3 logs "2
        // catalog fallbacks".
        if (preferred != null && !params.server.hasRelay() && fallbackCatalog.size > 1) {
            ConnectionLog.i(
                "Preferred ${params.server.address} has no relay — ${fallbackCatalog.size - 1} catalog fallbacks",
            )
        }
        val allAttempts = ConnectionFallback.buildAttempts(params.server, fallbackCatalog, useRelay)
        // Drops attempts whose hop is still marked frozen at nowMillis. The list difference then
        // gives exactly the skipped attempts, for logging.
        val attempts = FrozenHops.skipFrozen(allAttempts, nowMillis)
        for (skipped in allAttempts - attempts.toSet()) {
            ConnectionLog.i("Skip frozen hop: ${skipped.description}")
        }
        ConnectionFallback.logPlan(attempts, useRelay)

        // SNI domains are only refreshed when some attempt actually uses stealth
        val sniDomains = if (attempts.none { it.useStealth }) {
            // Without a stealth attempt, the cached domains are used as they are, with no network
            // call.
            StealthSni.domainCache.current()
        } else {
            // A failed fetch gives an empty list instead of aborting the connect.
            StealthSni.domainCache.refresh {
                try {
                    fetchSniDomains(this@XimeraClient, cpClient)
                } catch (e: Exception) {
                    emptyList()
                }
            }
        }

        var dpClient: DataPlaneClient? = null
        var lastError: Exception? = null
        // Starts as the primary server and is overwritten by whichever attempt wins.
        var connectedServer = params.server

        // If data-plane registration fails, a non-blank ticket is the only other way in; without
        // one, the connect aborts before any attempt.
        val clientRegistered = DataPlaneSessionRegistrar.registerForConnect(params, crypto)
        if (!clientRegistered && params.ticket.isNullOrBlank()) {
            throw Exception("Session not registered and no ticket available")
        }
        // Whether the stealth hello carries the ticket depends on a non-blank ticket being
        // present.
        val sendTicket = StealthHandshake.sendTicketWithHello(params.ticket?.isNotBlank() == true)

        // Every attempt shares the same CryptoManager. The onFailure callback does nothing once
        // the client is stopped or failing over. Otherwise it sorts the failure into a
        // connection-limit kick or an ordinary transport failure, stops the client, and sets
        // ERROR.
        fun buildDpClient(
            attemptParams: SessionParameters,
            stealth: Boolean,
            sni: String?,
        ): DataPlaneClient {
            return DataPlaneClient(
                attemptParams,
                crypto,
                enableStealth = stealth,
                customSni = sni,
                onFailure = { reason ->
                    if (!stopped && !failingOver) {
                        println("Data plane transport failed: $reason")
                        ConnectionLog.e("DP failure: $reason")
                        if (SessionControl.isConnectionLimitTransport(reason)) {
                            VpnStateHolder.applyConnectionLimitKick()
                        } else {
                            VpnStateHolder.recordTransportFailure(reason)
                        }

                        // With the kill switch enabled, stop keeps system traffic blocked instead
                        // of clearing the proxy, so the IP does not leak after the drop.
                        if (VpnStateHolder.killSwitchEnabled.value) {
                            ConnectionLog.w("[Kill Switch] Обрыв VPN! Интернет заблокирован для защиты от утечки IP.")
                            VpnStateHolder.setKillSwitchActive(true)
                            this@XimeraClient.stop(killSwitchActive = true)
                        } else {
                            this@XimeraClient.stop(killSwitchActive = false)
                        }
                        VpnStateHolder.updateStatus(VpnStatus.ERROR)
                    }
                },
            )
        }

        // oneShot does one handshake with an SNI outside the exclude set. retryWithAnotherSni
        // calls it again with a larger exclusion set after a ServerHello timeout, reading lastSni
        // to learn which SNI just failed.
        suspend fun tryStealthAttempt(attempt: ConnectAttempt): Pair<ConnectAttempt, DataPlaneClient> {
            val attemptParams = params.copy(server = attempt.server)
            var lastSni: String? = null

            suspend fun oneShot(exclude: Set<String>): DataPlaneClient {
                val sni = StealthSni.requireForAttempt(attempt.server, sniDomains, exclude)
                lastSni = sni
                ConnectionLog.i("Try: ${attempt.description} SNI=$sni${if (sendTicket) " ticket" else ""}")
                val attemptClient = buildDpClient(attemptParams, true, sni)
                try {
                    try {
                        // A timeout counts as an ordinary failure so that it can reach the
                        // ticket-reject fallback. Any other cancellation is rethrown so that outer
                        // cancellation is respected.
                        withTimeout(15_000) { attemptClient.start(sendTicket = sendTicket) }
                        return attemptClient
                    } catch (e: Exception) {
                        if (e is CancellationException && e !is TimeoutCancellationException) {
                            throw e
                        }
                        // Only a handshake rejection that the registrar accepts leads to
                        // registering and retrying. Every other error is rethrown unchanged.
                        if (!DataPlaneSessionRegistrar.shouldRegisterAfterHandshakeReject(params.ticket, e)) {
                            throw e
                        }
                        // Ticket was rejected: register the session on the data plane and retry with PSK binding
                        val retrySni = StealthSni.nextAfterReject(attempt.server, sni, sniDomains) ?: sni
                        ConnectionLog.w("Ticket handshake rejected — DP register then bind PSK SNI=$retrySni")
                        attemptClient.close()
                        // Registration is given 3 seconds. If it fails, the original handshake
                        // error is reported, not a registration error.
                        val registered = DataPlaneSessionRegistrar.register(attemptParams, crypto, timeoutMs = 3_000)
                        if (!registered) {
                            throw e
                        }
                        lastSni = retrySni
                        val retryClient = buildDpClient(attemptParams, true, retrySni)
                        try {
                            // The retry binds a PSK instead of sending the ticket.
                            withTimeout(15_000) { retryClient.start(bindPsk = true) }
                            return retryClient
                        } catch (retryErr: Exception) {
                            retryClient.close()
                            throw retryErr
                        }
                    }
                } catch (e: Exception) {
                    // Closes the first client on every failure path out of oneShot.
                    attemptClient.close()
                    throw e
                }
            }

            return StealthHandshake.retryWithAnotherSni(
                sniUsed = { lastSni },
                onRetry = { excludedSnis ->
                    val excludeDesc = if (excludedSnis.isNotEmpty()) " (exclude ${excludedSnis.joinToString()})" else ""
                    ConnectionLog.w("ServerHello timeout — retry stealth$excludeDesc")
                },
            ) { excludedSnis ->
                attempt to oneShot(excludedSnis)
            }
        }

        // Stealth attempts get 15 seconds per handshake and retry SNIs. Plain attempts get 10
        // seconds. Either way the client only wins if requireWorkingExitTcp returns it.
        suspend fun handshakeAndProbe(attempt: ConnectAttempt): Pair<ConnectAttempt, DataPlaneClient> {
            if (attempt.useStealth) {
                val won = tryStealthAttempt(attempt)
                return won.first to won.second.requireWorkingExitTcp(won.first.description)
            }
            val attemptParams = params.copy(server = attempt.server)
            ConnectionLog.i("Try: ${attempt.description}")
            val attemptClient = buildDpClient(attemptParams, false, null)
            try {
                withTimeout(10_000) { attemptClient.start() }
            } catch (e: Exception) {
                attemptClient.close()
                throw e
            }
            return attempt to attemptClient.requireWorkingExitTcp(attempt.description)
        }

        // A group of one is tried on its own. A larger group races with a 25-second limit, and the
        // losers' clients are closed through onLose. The first group that succeeds ends the loop.
        // For example, with groups [A] and [B | C], if A fails then B and C race, and the first to
        // succeed is kept.
        for (group in ConnectRace.groups(attempts)) {
            try {
                when {
                    group.size == 1 -> {
                        val attempt = group.first()
                        val won = handshakeAndProbe(attempt)
                        dpClient = won.second
                        connectedServer = won.first.server
                        winningAttempt = won.first
                        ConnectionLog.i("OK: ${attempt.description}")
                    }
                    else -> {
                        val label = group.joinToString(" | ") { it.description }
                        val won = ConnectRace.firstSuccess(
                            label = label,
                            timeoutMs = 25_000L,
                            onLose = { pair -> pair.second.close() },
                            // Unlike the stealth lambda, the pair from handshakeAndProbe is returned as is,
                            // without pairing the attempt here.
                            blocks = group.map { attempt -> suspend { handshakeAndProbe(attempt) } },
                        )
                        dpClient = won.second
                        connectedServer = won.first.server
                        winningAttempt = won.first
                        ConnectionLog.i("OK: ${won.first.description}")
                    }
                }
                break
            } catch (e: Exception) {
                // Cancellation other than a timeout propagates, so cancelling the caller stops the
                // remaining groups.
                if (e is CancellationException && e !is TimeoutCancellationException) {
                    throw e
                }
                lastError = e
                ConnectionLog.w(
                    "Fail: ${group.joinToString(" | ") { it.description }} — kind=${StealthHandshake.kind(e)} — ${e.message}",
                )
            }
        }

        // Throws the last group's error. The generic message appears only when there was no group
        // at all, for example when every attempt was frozen.
        if (dpClient == null) {
            throw lastError ?: Exception("All connection attempts failed")
        }

        val winner: DataPlaneClient = dpClient
        currentDpClient = winner
        // Saved so that a later start without an explicit server targets this exit again.
        VpnStateHolder.setLastServer(
            connectedServer.address,
            connectedServer.port,
            connectedServer.resolvedTcpPort(),
        )
        if (preferred != null && connectedServer.address != preferred) {
            ConnectionLog.w("Exit ${connectedServer.address} differs from selected $preferred")
        }
        ConnectionLog.i("VPN exit ${connectedServer.address} (${connectedServer.location.ifBlank { "?" }})")
        // Presence reporting is best effort: a failure is logged and the session continues.
        try {
            cpClient.reportPresence(
                token = token,
                sessionId = params.sessionId,
                connId = params.connId,
                serverAddress = connectedServer.address,
                serverLocation = connectedServer.location,
            )
        } catch (e: Exception) {
            ConnectionLog.w("CP presence skipped: ${e.message}")
        }

        // A SupervisorJob keeps one failing session coroutine from cancelling its siblings.
        // Cancelling the caller's job still cancels the session.
        val sessionJob = SupervisorJob(scope.coroutineContext[Job])
        job = sessionJob
        val sessionScope = CoroutineScope(Dispatchers.IO + sessionJob)

        // Port 1080 must match the system proxy set below.
        val socks5 = Socks5Server(winner, 1080)
        socks5Server = socks5
        socks5.start(sessionScope, isAndroidPlatform())

        // Desktop only. It starts the data-plane receive loop, then clears any leftover blocking
        // and proxy before setting up routing.
        if (!isAndroidPlatform()) {
            sessionScope.launch(Dispatchers.IO) {
                receiveDataPlane(this@XimeraClient, socks5, winner)
            }

            setKillSwitchBlocking(false)
            setSystemProxy(false)
            VpnStateHolder.setKillSwitchActive(false)

            // These IPv4 addresses are kept out of the tunnel so that traffic to the control
            // plane, the server, the relay and the resolved connect address does not go through
            // the tunnel itself.
            val bypassIps = VpnBypassHosts.collectIpv4(
                controlPlaneUrls = controlPlaneUrls,
                serverAddress = connectedServer.address,
                relayAddress = connectedServer.relayAddress,
                extraHosts = listOf(connectedServer.resolvedConnectAddress()),
            )
            systemTun = startSystemVpnTunnel(winner, bypassIps, sessionScope)
            // The freeze handler is attached only when a TUN exists; the safe call skips it
            // otherwise.
            systemTun?.setOnTunnelFrozen { reason -> onTunnelFrozen(reason) }

            // Without a TUN, Windows traffic falls back to the SOCKS5 port through the system
            // proxy. With a TUN, the health check below suspends for the settle delay before
            // startOnIo returns.
            if (systemTun == null) {
                setSystemProxy(true, "127.0.0.1", 1080)
                ConnectionLog.i("SOCKS5 127.0.0.1:1080 (системный TUN не поднят)")
            } else {
                setSystemProxy(false)
                ConnectionLog.i("Системный TUN активен — WinINET-прокси выключен")
                fallbackDeadTunToSocks()
            }
        }
        ConnectionLog.i("Ximera Client is running with real SOCKS5-to-UDP relay")
    }

    /**
     * Checks the tunnel once after it settles. If outbound packets produced no useful DNS/TCP
     * replies, it closes the TUN and points the system proxy at SOCKS5, which keeps internet
     * access.
     */
    private suspend fun fallbackDeadTunToSocks() {
        val tun = systemTun ?: return
        delay(TunnelInternetWatchdog.SETTLE_MS)
        // A stop or a failover during the wait has closed this tunnel; its proxy is no longer ours.
        if (systemTun !== tun) return
        val out = tun.outboundPacketCount()
        val inc = tun.inboundPacketCount()
        val useful = tun.inboundUsefulPacketCount()
        ConnectionLog.i("TUN health out=$out in=$inc dnsOrTcp=$useful")
        // isBlackhole looks at outbound packets against useful inbound packets. A healthy tunnel
        // finishes the heal state immediately.
        if (!TunnelInternetWatchdog.isBlackhole(out.toLong(), useful.toLong(), alreadyHealed = false)) {
            ConnectionHealer.finishSuccess()
            return
        }
        // Records the heal plan and the SOCKS fallback before closing the tunnel. A close error is
        // ignored so the proxy switch still happens.
        val plan = ConnectionHealer.beginNoInternetHeal()
        ConnectionHealer.applyPlan(plan)
        ConnectionHealer.markSocksFallback()
        ConnectionLog.w(
            "TUN без DNS/TCP ($out исходящих, $inc входящих, dnsOrTcp=$useful) — откат на SOCKS, интернет сохранён",
        )
        try {
            tun.close()
        } catch (_: Exception) {
        }
        systemTun = null
        setSystemProxy(true, "127.0.0.1", 1080)
        ConnectionLog.i("SOCKS5 127.0.0.1:1080 (TUN не пропускал трафик)")
        // The heal is cleared as successful only if nothing cancelled it during the wait.
        delay(TunnelInternetWatchdog.SUCCESS_CLEAR_MS)
        if (!ConnectionHealer.cancelled) {
            ConnectionHealer.finishSuccess()
        }
    }

    /**
     * Off Android, the kill switch either keeps blocking on or clears both the blocking and the
     * system proxy. The session is then torn down on every platform.
     */
    fun stop(killSwitchActive: Boolean = false) {
        stopped = true
        if (!isAndroidPlatform()) {
            if (killSwitchActive) {
                setKillSwitchBlocking(true)
            } else {
                setKillSwitchBlocking(false)
                setSystemProxy(false)
            }
        }
        closeSession()
    }

    /**
     * Releases the TUN, the SOCKS5 server, the data-plane client and the session job, in that
     * order, nulling each field. A TUN close error is swallowed so the rest is still released.
     */
    internal fun closeSession() {
        try {
            systemTun?.close()
        } catch (_: Exception) {
        }
        systemTun = null
        socks5Server?.stop()
        socks5Server = null
        currentDpClient?.close()
        currentDpClient = null
        job?.cancel()
        job = null
    }

    /**
     * Ignored while stopping or already failing over. Otherwise it marks the current hop frozen,
     * so the next connect skips it.
     */
    private fun onTunnelFrozen(reason: String) {
        if (stopped || failingOver) return
        val frozen = winningAttempt
        frozen?.let { FrozenHops.mark(it, nowMillis) }
        ConnectionLog.w("Tunnel frozen on ${frozen?.description ?: "this hop"}: $reason")
        // After MAX_FAILOVERS switches, the tunnel stays on the frozen hop and the freeze is only
        // logged.
        if (failovers >= MAX_FAILOVERS) {
            ConnectionLog.w(
                "Not switching again after $failovers failovers — reconnect to try other entries",
            )
            return
        }
        val scope = outerScope ?: return
        // Set before launching, so that the outgoing client's failure callback cannot stop the
        // client during the switch.
        failingOver = true
        failovers++
        scope.launch(Dispatchers.IO) {
            tunnelFrozenFailover(this@XimeraClient, reason, scope)
        }
    }

    private companion object {
        const val MAX_FAILOVERS = 3
    }
}
