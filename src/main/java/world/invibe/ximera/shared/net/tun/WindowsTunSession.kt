/*
 * Sets up a Wintun adapter on Windows and moves IPv4 packets between it and the data-plane client.
 * configureInterface runs netsh and route commands to set the adapter address, MTU, DNS and pinned
 * routes. installCatchAll then adds the half-default routes, and attachSession must supply the
 * session handle before startLoops. The read loop sends each outbound packet through DNS
 * rewriting, a DoH stub, TCP NAT, an HTTP/3 probe or a plain data-plane send. Replies arrive
 * through injectInbound and onL4Inbound, and every write to the adapter goes through sendToTun
 * under sendLock. close stops the loops, removes the recorded routes in reverse order and clears
 * the session, while atomic counters feed periodic stats lines.
 */
package world.invibe.ximera.shared.net.tun

import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import world.invibe.ximera.getNowMillis
import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns the Wintun session, L3 read/write loops, NAT/rewrites, routes, and stats.
 */
internal class WindowsTunSession(
    private val lib: WintunLibrary,
    private val adapter: Pointer,
    private val dataPlane: DataPlaneClient
) : SystemVpnSession {
    /**
     * startLoops throws if this has not been called first, and close sets the handle back to null
     * under sendLock.
     */
    fun attachSession(ptr: Pointer) {
        session = ptr
    }

    /**
     * Serializes each allocate-and-send pair in sendToTun with the session clearing in close, so
     * no write starts on a session that close has ended.
     */
    private val sendLock = Any()
    /**
     * Starts true, and close sets it to false exactly once; the loops, inbound handlers and
     * periodic logStats stop working once it is false.
     */
    private val running = AtomicBoolean(true)
    /**
     * Filled by configureInterface only with routes that were added or already existed; close
     * deletes them in reverse order and then empties the list.
     */
    private val appliedRoutes = mutableListOf<WindowsRoutePlanner.PlannedRoute>()
    private val outboundPackets = AtomicInteger(0)
    private val inboundPackets = AtomicInteger(0)
    private val inboundUseful = AtomicInteger(0)
    private val upBytes = AtomicLong(0)
    private val downBytes = AtomicLong(0)
    private val tunDrops = AtomicInteger(0)
    /**
     * Sum of all data-plane send durations; logStats reports it in milliseconds as a running
     * total.
     */
    private val sendWaitNanos = AtomicLong(0)
    /**
     * Largest single send since the last stats line; logStats reads and zeroes it in one
     * getAndSet.
     */
    private val sendWaitMaxNanos = AtomicLong(0)
    /**
     * Time of the last downstream data, from getNowMillis; the freeze detector compares it with
     * the time of each stale TCP reset.
     */
    @Volatile private var lastDownAtMs = 0L
    private val freezeDetector = TunnelFreezeDetector()
    @Volatile private var onTunnelFrozen: ((String) -> Unit)? = null
    private val statsLock = Any()
    /**
     * Previous snapshot and its time, guarded by statsLock; TunStatsLog.line works out rates from
     * the difference to the next snapshot.
     */
    private var statsTotals = TunStatsLog.Totals()
    private var statsAtMs = 0L
    private var session: Pointer? = null
    private var loops: Job? = null
    private var tunIfIndex = 0
    private val l4ConnSeq = AtomicInteger(0)
    /**
     * Connection ids are 0x10000000 plus the low 28 bits of the sequence: the first id is
     * 0x10000000, the next 0x10000001, and after 2^28 ids the value wraps back to 0x10000000. None
     * equals 0, the connId used for plain packets.
     */
    private val tcpNat = TunTcpNat { 0x10000000 + (l4ConnSeq.getAndIncrement() and 0x0FFFFFFF) }
    /**
     * Caps inbound log lines at 16, shared by injectInbound and onL4Inbound.
     */
    private var inboundLogged = 0
    /**
     * The whitelist setting is read once here, so a later change does not affect this session's
     * HTTP/3 handling.
     */
    private val http3 = Http3PathProbe(rejectQuicImmediately = VpnStateHolder.whitelistRoutingEnabled.value)
    /**
     * Caps outbound TCP log lines at 8 and also gates the checksum-trim log, which does not
     * increment it.
     */
    private var loggedTcp = 0
    private var loggedDns = 0
    /**
     * Passed to DnsStubLog.logReply and incremented only when that call reports it logged.
     */
    private var loggedDnsStub = 0

    /**
     * Every failing requireCmd, the missing default route, the catch-all guard and a failed route
     * add throw through error(); other netsh results are ignored. waitForAdapter comes first so
     * that the later commands can find the adapter by name.
     */
    fun configureInterface(bypassIpv4: List<String>) {
        waitForAdapter()
        val name = WintunLoader.ADAPTER_NAME
        clearStaleCatchAll(name)
        WindowsTunEngine.hardenAdapter(name)
        // Uses requireCmd, so a failed address assignment aborts setup, unlike the MTU and DNS
        // commands that follow.
        val addr = "10.7.0.2"
        requireCmd(
            listOf(
                "netsh",
                "interface",
                "ipv4",
                "set",
                "address",
                "name=$name",
                "source=static",
                "addr=$addr",
                "mask=255.255.255.0"
            )
        )
        // Exit code ignored; a failed MTU change does not stop setup.
        WindowsTunEngine.runCmd(
            listOf(
                "netsh",
                "interface",
                "ipv4",
                "set",
                "subinterface",
                name,
                "mtu=1500",
                "store=active"
            )
        )
        // First server replaces the adapter's DNS list; the rest are appended in order.
        val dns = VpnStateHolder.resolvedDnsServers()
        // For servers [a, b, c]: a is set as the static list, b is added with index=2 and c with
        // index=3. An empty list runs no DNS commands.
        dns.forEachIndexed { index, server ->
            if (index == 0) {
                WindowsTunEngine.runCmd(
                    listOf(
                        "netsh",
                        "interface",
                        "ipv4",
                        "set",
                        "dnsservers",
                        "name=$name",
                        "source=static",
                        "address=$server",
                        "register=none",
                        "validate=no"
                    )
                )
            } else {
                WindowsTunEngine.runCmd(
                    listOf(
                        "netsh",
                        "interface",
                        "ipv4",
                        "add",
                        "dnsservers",
                        "name=$name",
                        "address=$server",
                        "index=${index + 1}",
                        "validate=no"
                    )
                )
            }
        }
        WindowsTunEngine.runCmd(listOf("ipconfig", "/flushdns"))
        // Resolved after the static address is set, and used both for the route plan and to reject
        // the TUN as the physical interface.
        tunIfIndex = resolveTunIndex()

        val routePrint = WindowsTunEngine.runCmd(listOf("route", "print", "-4")).second
        // Parses the current IPv4 default route from route print output; its gateway is where the
        // pinned bypass routes point.
        val physical = WindowsRoutePlanner.parseIpv4Default(routePrint)
            ?: error("No IPv4 default route to pin data-plane hosts")
        // Null when GetBestInterface fails or returns the TUN's own index, so the physical NIC is
        // never taken to be the TUN.
        val physicalIfIndex = bestInterfaceIndex(physical.gateway)
            ?.takeIf { it != tunIfIndex }
        // The plan is not applied when WindowsRoutePlanner rejects this combination of bypass
        // addresses and physical interface index; the error text carries all values for the log.
        if (!WindowsRoutePlanner.canInstallCatchAll(bypassIpv4, physicalIfIndex)) {
            error(
                "Refusing TUN catch-all without pinned physical NIC and bypass /32 " +
                    "(gw=${physical.gateway} tunIf=$tunIfIndex physIf=${physicalIfIndex ?: "-"} " +
                    "bypass=${bypassIpv4.joinToString(",")})"
            )
        }
        val planned = WindowsRoutePlanner.plan(physical, tunIfIndex, bypassIpv4, physicalIfIndex)
        ConnectionLog.i(
            "Windows routes: gw=${physical.gateway} physIf=${physicalIfIndex ?: "-"} " +
                "tunIf=$tunIfIndex bypass=${bypassIpv4.joinToString(",")}"
        )
        for (route in planned) {
            if (route.destination == "0.0.0.0" || route.destination == "128.0.0.0") continue
            val (code, out) = WindowsTunEngine.runCmd(route.asRouteAddArgs())
            // An "exists" reply counts as success, and the route is still recorded, so close
            // deletes it as well.
            if (code != 0 && !out.contains("exists", ignoreCase = true)) {
                error("route add ${route.destination} failed ($code): ${out.trim()}")
            }
            // Recorded only after its add succeeds; if a later route throws, the earlier ones stay
            // in appliedRoutes for close.
            appliedRoutes += route
        }
        // Give the TUN the lowest interface metric.
        WindowsTunEngine.runCmd(
            listOf(
                "netsh",
                "interface",
                "ipv4",
                "set",
                "interface",
                "interface=$name",
                "metric=1"
            )
        )
        // Runs a second time, after the address, DNS, route and metric changes.
        WindowsTunEngine.hardenAdapter(name)
    }

    /**
     * The IPv4 halves must succeed or this throws; the IPv6 halves only warn; the final log shows
     * which IPv4 halves the routing table reports.
     */
    fun installCatchAll() {
        val name = WintunLoader.ADAPTER_NAME
        addOnLinkCatchAll(name)
        addIpv6CatchAll(name)
        logCatchAllInstalled()
    }

    /**
     * Removes half-default routes left on the adapter, in both netsh and route command forms;
     * every result is ignored, since absent routes make these commands fail.
     */
    private fun clearStaleCatchAll(adapterName: String) {
        WindowsTunEngine.runCmd(
            listOf("netsh", "interface", "ipv4", "delete", "route", "0.0.0.0/1", adapterName, "store=active")
        )
        WindowsTunEngine.runCmd(
            listOf("netsh", "interface", "ipv4", "delete", "route", "128.0.0.0/1", adapterName, "store=active")
        )
        WindowsTunEngine.runCmd(listOf("route", "DELETE", "0.0.0.0", "MASK", "128.0.0.0"))
        WindowsTunEngine.runCmd(listOf("route", "DELETE", "128.0.0.0", "MASK", "128.0.0.0"))
        WindowsTunEngine.runCmd(listOf("netsh", "interface", "ipv6", "delete", "route", "::/1", adapterName))
        WindowsTunEngine.runCmd(listOf("netsh", "interface", "ipv6", "delete", "route", "8000::/1", adapterName))
    }

    private fun logCatchAllInstalled() {
        val print = WindowsTunEngine.runCmd(listOf("route", "print", "-4")).second
        // Keeps at most four route print lines for the two /1 destinations; with none found, the
        // log reads "Windows catch-all: MISSING".
        val lines = print.lineSequence()
            .map { it.trim() }
            .filter { line ->
                (line.startsWith("0.0.0.0") && line.contains("128.0.0.0")) ||
                    line.startsWith("128.0.0.0")
            }
            .take(4)
            .toList()
        val summary = lines.joinToString(" | ").ifEmpty { "MISSING" }
        ConnectionLog.i("Windows catch-all: $summary")
    }

    private fun addOnLinkCatchAll(adapterName: String) {
        for (prefix in listOf("0.0.0.0/1", "128.0.0.0/1")) {
            val (code, out) = WindowsTunEngine.runCmd(
                listOf(
                    "netsh",
                    "interface",
                    "ipv4",
                    "add",
                    "route",
                    prefix,
                    "interface=$adapterName",
                    "nexthop=0.0.0.0",
                    "metric=1",
                    "store=active"
                )
            )
            // Replies mentioning "exists" or "already" are accepted, so running this twice does
            // not throw.
            if (code != 0 && !out.contains("exists", ignoreCase = true) &&
                !out.contains("already", ignoreCase = true)
            ) {
                error("netsh add route $prefix failed ($code): ${out.trim()}")
            }
        }
    }

    /**
     * IPv6 default via the TUN. Best-effort: a failure here only logs a warning.
     */
    private fun addIpv6CatchAll(adapterName: String) {
        // Assigns the adapter's IPv6 address; the result is ignored.
        WindowsTunEngine.runCmd(
            listOf(
                "netsh",
                "interface",
                "ipv6",
                "set",
                "address",
                adapterName,
                "fd00:7::2"
            )
        )
        // ::/1 and 8000::/1 together cover the whole IPv6 space; a failure logs the first 120
        // characters of the output.
        for (prefix in listOf("::/1", "8000::/1")) {
            val (code, out) = WindowsTunEngine.runCmd(
                listOf(
                    "netsh",
                    "interface",
                    "ipv6",
                    "add",
                    "route",
                    prefix,
                    "interface=$adapterName",
                    "metric=1",
                    "store=active"
                )
            )
            if (code != 0 && !out.contains("exists", ignoreCase = true) &&
                !out.contains("already", ignoreCase = true)
            ) {
                ConnectionLog.w("IPv6 catch-all $prefix failed ($code): ${out.trim().take(120)}")
            }
        }
    }

    /**
     * Runs everything in one parent job on Dispatchers.IO: a stats child, an expiry child and the
     * read loop in the parent itself, so cancelling loops stops all three. Pending DNS rewrites
     * are cleared and the stats and downstream clocks reset before launch.
     */
    fun startLoops(scope: CoroutineScope) {
        val sess = session ?: error("Wintun session missing")
        val readEvent = lib.WintunGetReadWaitEvent(sess)
        DnsPacketRewrite.clearPendingRewrites()
        synchronized(statsLock) {
            statsAtMs = System.currentTimeMillis()
        }
        lastDownAtMs = getNowMillis()

        loops = scope.launch(Dispatchers.IO) {
            val statsJob = launch {
                while (isActive && running.get()) {
                    delay(TunStatsLog.INTERVAL_MS)
                    logStats(final = false)
                }
            }
            // Every 250 ms, sends expired HTTP/3 replies and stale TCP resets to the TUN. Each
            // reset is also reported to the freeze detector, and a non-null trigger calls the
            // listener.
            val expireJob = launch {
                while (isActive && running.get()) {
                    delay(250)
                    // HTTP/3 timestamps come from System.currentTimeMillis, the same clock
                    // handleOutbound passes to http3.onOutbound.
                    val now = System.currentTimeMillis()
                    for (reply in http3.takeExpiredReplies(now)) sendToTun(reply)
                    for (stale in tcpNat.takeStaleResets(getNowMillis())) {
                        ConnectionLog.w(stale.logLine)
                        sendToTun(stale.packet)
                        val trigger = freezeDetector.onStaleReset(
                            getNowMillis(),
                            lastDownAtMs
                        )
                        if (trigger != null) onTunnelFrozen?.invoke(trigger)
                    }
                }
            }
            val sizeRef = IntByReference()
            var logged = 0
            try {
                while (isActive && running.get()) {
                    val packet = lib.WintunReceivePacket(sess, sizeRef)
                    // No packet ready: wait up to 250 ms on the read event and check again, so a
                    // close is noticed within that time.
                    if (packet == null) {
                        WintunLoader.waitForReadEvent(readEvent, 250)
                        continue
                    }
                    // Copies the bytes out, then releases the ring slot in finally, so the slot is
                    // returned even if the copy throws and the native pointer is not used after
                    // release.
                    val copy = try {
                        val size = sizeRef.value
                        if (size > 0) packet.getByteArray(0, size) else ByteArray(0)
                    } finally {
                        lib.WintunReleaseReceivePacket(sess, packet)
                    }
                    if (copy.isEmpty()) continue
                    if (shouldLogOutbound(copy, logged)) {
                        ConnectionLog.i("TUN out ${describePacket(copy)}")
                        logged++
                    }
                    // Awaited here, so outbound packets are handled one at a time in read order;
                    // only DoH lookups run as separate children of this scope.
                    handleOutbound(copy, this)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (running.get()) {
                    ConnectionLog.w("Windows TUN loop: ${e.message}")
                }
            } finally {
                // Stops the two child loops whenever the read loop ends, however it ends.
                expireJob.cancel()
                statsJob.cancel()
            }
        }
    }

    /**
     * Ignored after close or for an empty packet. It observes the packet for HTTP/3 and then
     * rewrites a DNS response if there is one. Bytes and traffic are counted on the rewritten
     * size, and the downstream clock is updated before the write.
     */
    override fun injectInbound(packet: ByteArray) {
        if (!running.get() || packet.isEmpty()) return
        http3.observeInbound(packet)
        val rewritten = DnsPacketRewrite.rewriteInboundDnsResponse(packet)
        rewritten.logLine?.let { ConnectionLog.i(it) }
        downBytes.addAndGet(rewritten.packet.size.toLong())
        lastDownAtMs = getNowMillis()
        // Only IPv4 packets are logged, and only until the shared cap of 16 is reached.
        if (inboundLogged < 16 && isIpv4(rewritten.packet)) {
            ConnectionLog.i("TUN in ${describePacket(rewritten.packet)}")
            inboundLogged++
        }
        sendToTun(rewritten.packet)
        inboundPackets.incrementAndGet()
        if (TunPacketClassify.isUsefulInbound(rewritten.packet)) {
            inboundUseful.incrementAndGet()
        }
        VpnStateHolder.addSessionTraffic(down = rewritten.packet.size.toLong())
    }

    override fun outboundPacketCount(): Int = outboundPackets.get()

    override fun inboundPacketCount(): Int = inboundPackets.get()

    /** Inbound packets that [TunPacketClassify] counts as useful. */
    override fun inboundUsefulPacketCount(): Int = inboundUseful.get()

    /**
     * Returns false after close or when tcpNat.handleInbound returns null. downBytes counts the
     * raw payload length, while traffic and packet counts come from the segments written in
     * sendFlowData.
     */
    override suspend fun onL4Inbound(connId: Int, data: ByteArray): Boolean {
        if (!running.get()) return false
        val injected = tcpNat.handleInbound(connId, data) ?: return false
        downBytes.addAndGet(data.size.toLong())
        lastDownAtMs = getNowMillis()
        if (injected.isNotEmpty() && inboundLogged < 16) {
            ConnectionLog.i("TUN TCP NAT in connId=$connId ${data.size}B → ${injected.size} pkt")
            inboundLogged++
        }
        sendFlowData(injected)
        return true
    }

    /** Writes NAT data segments to the TUN, each counted as a useful inbound packet and as session traffic. */
    private fun sendFlowData(packets: List<ByteArray>) {
        for (packet in packets) {
            sendToTun(packet)
            inboundPackets.incrementAndGet()
            inboundUseful.incrementAndGet()
            VpnStateHolder.addSessionTraffic(down = packet.size.toLong())
        }
    }

    /**
     * getAndSet makes a second call return at once. The order matters: the final stats are taken
     * first, then the loops are joined so none touches the session. Routes are then removed, the
     * metric restored and the session cleared under sendLock before Wintun ends it. Errors from
     * the join are swallowed.
     */
    override fun close() {
        if (!running.getAndSet(false)) return
        logStats(final = true)
        tcpNat.clear()
        try {
            // Waits for the read loop and its DoH lookups to end, so none of them uses the session
            // after it is ended below.
            runBlocking { loops?.cancelAndJoin() }
        } catch (_: Exception) {
        }
        // Reverse order removes the routes in the opposite order from how configureInterface added
        // them.
        for (route in appliedRoutes.asReversed()) {
            WindowsTunEngine.runCmd(route.asRouteDeleteArgs())
        }
        appliedRoutes.clear()
        // Raises the adapter metric from the 1 set in configureInterface to 9999.
        WindowsTunEngine.runCmd(
            listOf(
                "netsh",
                "interface",
                "ipv4",
                "set",
                "interface",
                "interface=${WintunLoader.ADAPTER_NAME}",
                "metric=9999"
            )
        )
        WindowsTunEngine.uninstallLeftoverNetwork()
        // With no session, sendToTun becomes a no-op; the lock waits out a send in progress.
        synchronized(sendLock) { session = null }
        WintunAdapterHolder.endSession()
    }

    /**
     * Sends a packet down one path: a DNS rewrite reply, the DoH stub, TCP NAT, HTTP/3 handling,
     * or a plain data-plane send. Each branch that handles the packet returns, so only packets
     * none of them take reach the final send.
     */
    private suspend fun handleOutbound(raw: ByteArray, scope: CoroutineScope) {
        val result = DnsPacketRewrite.process(raw)
        result.logLine?.let { ConnectionLog.i(it) }
        result.tunReply?.let { sendToTun(it) }
        if (result.packet.isEmpty()) return
        // Uses the rewritten packet if it is still a UDP DNS query, and otherwise the original. So
        // a query that rewriting turned into something else is still stubbed from its raw form.
        val dnsQuery = if (DnsUdpCodec.isUdpDnsQuery(result.packet)) result.packet else raw
        if (DnsUdpCodec.isUdpDnsQuery(result.packet) || DnsUdpCodec.isUdpDnsQuery(raw)) {
            val payload = DnsUdpCodec.dnsPayload(dnsQuery)
            if (payload != null) {
                val dohOn = VpnStateHolder.dohEnabled.value
                // The lookup runs in its own coroutine, and the query is not forwarded; the read
                // loop goes on at once.
                if (DnsOverHttps.shouldStubQuery(payload, dohOn)) {
                    scope.launch(Dispatchers.IO) {
                        answerDnsOverHttps(dnsQuery)
                    }
                    return
                }
            }
        }
        // Byte 9 is the IPv4 protocol field and 6 is TCP. Only the length is checked, not the IP
        // version.
        if (result.packet.size > 9 && (result.packet[9].toInt() and 0xff) == 6) {
            val nat = tcpNat.handleOutbound(result.packet)
            // A consumed packet is fully handled by the NAT: its replies are counted as inbound
            // but not useful, released data goes out through sendFlowData, and any L4 payload is
            // sent under its NAT connection id. Packets the NAT does not consume fall through to
            // the HTTP/3 check.
            if (nat.consumed) {
                nat.logLine?.let { ConnectionLog.i(it) }
                for (reply in nat.tunReplies) {
                    sendToTun(reply)
                    inboundPackets.incrementAndGet()
                }
                // Data that waited for the client's window is counted as onL4Inbound counts the
                // data it sends at once; its payload bytes are already in downBytes.
                sendFlowData(nat.released)
                val l4 = nat.l4
                if (l4 != null) {
                    try {
                        val t0 = System.nanoTime()
                        // A failed send is logged and dropped rather than thrown, so the read loop
                        // keeps running.
                        dataPlane.send(l4.payload, connId = l4.connId)
                        noteSendWait(System.nanoTime() - t0)
                        outboundPackets.incrementAndGet()
                        upBytes.addAndGet(l4.payload.size.toLong())
                        VpnStateHolder.addSessionTraffic(up = l4.payload.size.toLong())
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        ConnectionLog.w("TUN TCP L4 send failed: ${e.message}")
                    }
                }
                return
            }
        }
        val h3 = http3.onOutbound(result.packet, System.currentTimeMillis())
        // The probe stops this packet; it may answer it on the TUN, and nothing reaches the data
        // plane.
        if (!h3.forward) {
            h3.logLine?.let { ConnectionLog.i(it) }
            h3.tunReply?.let { sendToTun(it) }
            return
        }
        try {
            // fix may return a different length; only then is a trim line logged, limited by
            // loggedTcp without counting against it.
            val sendBytes = Ipv4Checksums.fix(result.packet)
            if (sendBytes.size != result.packet.size && loggedTcp < 8) {
                ConnectionLog.i(
                    "TUN trim ${result.packet.size}->${sendBytes.size} ${describePacket(sendBytes)}"
                )
            }
            val t0 = System.nanoTime()
            // connId 0 marks a plain IP packet, which never clashes with the NAT ids from
            // 0x10000000 upward.
            dataPlane.send(sendBytes, connId = 0)
            noteSendWait(System.nanoTime() - t0)
            outboundPackets.incrementAndGet()
            upBytes.addAndGet(sendBytes.size.toLong())
            VpnStateHolder.addSessionTraffic(up = sendBytes.size.toLong())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ConnectionLog.w("TUN send failed: ${e.message}")
        }
    }

    /**
     * Returns without a reply if the payload or the UDP reply cannot be built. A failed lookup is
     * answered with SERVFAIL built from the query. The DoH flag is read again here, so it may
     * differ from the value seen when the query was stubbed.
     */
    private suspend fun answerDnsOverHttps(query: ByteArray) {
        val payload = DnsUdpCodec.dnsPayload(query) ?: return
        val fromDoh = DnsOverHttps.lookup(payload, VpnStateHolder.dohEnabled.value)
        val dnsPayload = fromDoh?.packet ?: DnsAaaaFilter.servfail(payload)
        val reply = DnsUdpCodec.buildUdpReply(query, dnsPayload) ?: return
        sendToTun(reply)
        inboundPackets.incrementAndGet()
        VpnStateHolder.addSessionTraffic(down = reply.size.toLong())
        if (DnsStubLog.logReply(query, payload, fromDoh, VpnStateHolder.dohEnabled.value, loggedDnsStub)) {
            loggedDnsStub++
        }
    }

    override fun setOnTunnelFrozen(listener: (String) -> Unit) {
        // Replaces any earlier listener; the field is volatile so the expiry loop sees the new
        // one.
        onTunnelFrozen = listener
    }

    /**
     * Accumulates the total and the maximum time spent in a single data-plane send.
     */
    private fun noteSendWait(nanos: Long) {
        // For waits of 3, 7 and 2 ms the total reaches 12 ms and the maximum 7 ms, until logStats
        // resets the maximum.
        sendWaitNanos.addAndGet(nanos)
        sendWaitMaxNanos.accumulateAndGet(nanos) { a, b -> maxOf(a, b) }
    }

    /**
     * The whole snapshot is built under statsLock, so a periodic and the final call cannot
     * interleave. A non-final call after close returns without logging. The stored totals move
     * forward even when TunStatsLog.line returns null and nothing is logged.
     */
    private fun logStats(final: Boolean) {
        val logLine = synchronized(statsLock) {
            if (!final && !running.get()) return
            val nowMs = System.currentTimeMillis()
            val nat = tcpNat.stats()
            val totals = TunStatsLog.Totals(
                upBytes = upBytes.get(),
                downBytes = downBytes.get(),
                tcpOpened = nat.opened,
                tcpRefused = nat.refused,
                tcpResentBytes = nat.resent,
                tunDrops = tunDrops.get(),
                sendWaitMs = sendWaitNanos.get() / 1_000_000,
                decryptFailures = dataPlane.decryptFailureCount(),
                tcpFakes = nat.fakes
            )
            val line = TunStatsLog.line(
                prev = statsTotals,
                now = totals,
                elapsedMs = nowMs - statsAtMs,
                openFlows = nat.open,
                isFinal = final,
                maxSendWaitMs = sendWaitMaxNanos.getAndSet(0) / 1_000_000
            )
            statsTotals = totals
            statsAtMs = nowMs
            line
        }
        if (logLine == null) return
        if (logLine.warn) ConnectionLog.w(logLine.text) else ConnectionLog.i(logLine.text)
    }

    /**
     * The version is the high nibble of byte 0: 0x45 gives 4, and the 20-byte minimum makes the
     * fixed header fields readable.
     */
    private fun isIpv4(p: ByteArray) = p.size >= 20 && ((p[0].toInt() shr 4) and 0xF) == 4

    /**
     * TCP packets are logged while loggedTcp is below 8, and UDP to or from port 53 while
     * loggedDns is below 8. Any other IPv4 packet is logged while the read loop's counter is below
     * 16; that counter also counts the TCP and DNS lines.
     */
    private fun shouldLogOutbound(p: ByteArray, loggedAny: Int): Boolean {
        if (!isIpv4(p)) return false
        val proto = p[9].toInt() and 0xff
        // IHL counts 32-bit words: 0x45 gives 5 × 4 = 20 bytes, where the ports start.
        val ihl = (p[0].toInt() and 0x0F) * 4
        val isDns = proto == 17 && p.size >= ihl + 4 &&
            (((
                (p[ihl].toInt() and 0xff) shl 8
                ) or (p[ihl + 1].toInt() and 0xff)) == 53 ||
                (((p[ihl + 2].toInt() and 0xff) shl 8) or (p[ihl + 3].toInt() and 0xff)) == 53)
        if (proto == 6 && loggedTcp < 8) {
            loggedTcp++
            return true
        }
        if (isDns && proto == 17 && loggedDns < 8) {
            loggedDns++
            return true
        }
        return loggedAny < 16
    }

    private fun describePacket(p: ByteArray): String {
        if (p.size < 20) return "len=${p.size}"
        val ver = (p[0].toInt() shr 4) and 0xF
        if (ver != 4) return "v$ver len=${p.size}"
        val proto = p[9].toInt() and 0xff
        val src = "${p[12].toInt() and 0xff}.${p[13].toInt() and 0xff}.${p[14].toInt() and 0xff}.${p[15].toInt() and 0xff}"
        val dst = "${p[16].toInt() and 0xff}.${p[17].toInt() and 0xff}.${p[18].toInt() and 0xff}.${p[19].toInt() and 0xff}"
        val ihl = (p[0].toInt() and 0x0F) * 4
        if (proto != 6 && proto != 17 || p.size < ihl + 4) {
            return "v4 proto=$proto $src->$dst len=${p.size}"
        }
        val sp = ((p[ihl].toInt() and 0xff) shl 8) or (p[ihl + 1].toInt() and 0xff)
        val dp = ((p[ihl + 2].toInt() and 0xff) shl 8) or (p[ihl + 3].toInt() and 0xff)
        // The checksum sits 16 bytes into a TCP header and 6 into a UDP header; -1 means the
        // packet is too short to hold it.
        val csumOff = if (proto == 6) ihl + 16 else ihl + 6
        val csum = if (p.size >= csumOff + 2) {
            ((p[csumOff].toInt() and 0xff) shl 8) or (p[csumOff + 1].toInt() and 0xff)
        } else {
            -1
        }
        return "v4 proto=$proto $src:$sp->$dst:$dp len=${p.size} csum=$csum"
    }

    /**
     * Without a session (before attach or after close) the packet is silently dropped. A failed
     * ring allocation drops it too and counts it in tunDrops.
     */
    private fun sendToTun(packet: ByteArray) {
        if (packet.isEmpty()) return
        synchronized(sendLock) {
            val sess = session ?: return
            val buf = lib.WintunAllocateSendPacket(sess, packet.size)
            if (buf == null) {
                tunDrops.incrementAndGet()
                return
            }
            buf.write(0, packet, 0, packet.size)
            lib.WintunSendPacket(sess, buf)
        }
    }

    private fun waitForAdapter() {
        val name = WintunLoader.ADAPTER_NAME
        // Polls up to 20 times, 200 ms apart, about four seconds in all, before giving up with an
        // error.
        repeat(20) {
            val out = WindowsTunEngine.runCmd(
                listOf("netsh", "interface", "ipv4", "show", "interfaces")
            ).second
            if (WindowsRoutePlanner.parseInterfaceIndex(out, name) != null) return
            Thread.sleep(200)
        }
        error("Wintun adapter '$name' did not appear")
    }

    private fun bestInterfaceIndex(ipv4: String): Int? {
        return try {
            val idx = IntByReference()
            // Zero means success; an error, index 0 or any exception gives null.
            val err = WintunLoader.iphlpapi().GetBestInterface(
                WindowsRoutePlanner.ipv4ToInAddr(ipv4),
                idx
            )
            if (err == 0 && idx.value > 0) idx.value else null
        } catch (_: Exception) {
            null
        }
    }

    private fun resolveTunIndex(): Int {
        val name = WintunLoader.ADAPTER_NAME
        val shown = WindowsTunEngine.runCmd(
            listOf("netsh", "interface", "ipv4", "show", "interfaces")
        ).second
        // The index shown by netsh is used first; the LUID conversion is only a fallback, and an
        // error is thrown if both fail.
        WindowsRoutePlanner.parseInterfaceIndex(shown, name)?.let { return it }

        val luid = LongByReference()
        lib.WintunGetAdapterLUID(adapter, luid)
        val idx = IntByReference()
        val err = WintunLoader.iphlpapi().ConvertInterfaceLuidToIndex(luid, idx)
        if (err == 0 && idx.value > 0) return idx.value
        error("Cannot resolve Wintun ifIndex (luid-err=$err)")
    }

    private fun requireCmd(args: List<String>) {
        val (code, out) = WindowsTunEngine.runCmd(args)
        // The message keeps only the first four arguments, e.g. "netsh interface ipv4 set failed
        // (1): …".
        if (code != 0) error("${args.take(4).joinToString(" ")} failed ($code): ${out.trim()}")
    }
}
