package world.invibe.ximera.shared.net.tun

import kotlinx.coroutines.CoroutineScope
import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import java.util.concurrent.TimeUnit

/**
 * Brings the Windows system tunnel up: the Wintun adapter and session from [WintunAdapterHolder],
 * then [WindowsTunSession] for the interface, routes and packet loops. Also runs the Windows
 * network commands (netsh, route, ipconfig) those steps use.
 */
internal object WindowsTunEngine {
    /**
     * Starts the tunnel over [dataPlane]. [bypassIpv4] are the hosts that keep their route through
     * the physical NIC. Returns null when any step fails; what was set up by then is removed again,
     * and the caller falls back to the SOCKS5 proxy.
     */
    fun start(
        dataPlane: DataPlaneClient,
        bypassIpv4: List<String>,
        scope: CoroutineScope,
    ): SystemVpnSession? {
        var session: WindowsTunSession? = null
        return try {
            val lib = WintunAdapterHolder.library()
            val adapter = WintunAdapterHolder.obtainAdapter()
            val tun = WindowsTunSession(lib, adapter.pointer, dataPlane)
            session = tun
            tun.attachSession(WintunAdapterHolder.startSession())
            tun.configureInterface(bypassIpv4)
            tun.installCatchAll()
            tun.startLoops(scope)
            DnsStubLog.logPolicy(VpnStateHolder.dohEnabled.value)
            ConnectionLog.i("Windows TUN up (adapter ${if (adapter.owned) "created" else "reused"})")
            tun
        } catch (e: Exception) {
            stopAfterFailure(session, e)
        } catch (e: LinkageError) {
            // A missing or mismatched native library surfaces as an Error, not an Exception.
            stopAfterFailure(session, e)
        }
    }

    private fun stopAfterFailure(session: WindowsTunSession?, e: Throwable): SystemVpnSession? {
        ConnectionLog.w("Windows TUN failed: ${e.message ?: e::class.simpleName}")
        try {
            // close() removes the routes added so far and ends the Wintun session.
            if (session != null) session.close() else WintunAdapterHolder.endSession()
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * Runs [args] and returns its exit code with stdout and stderr merged. A command that does not
     * finish within [timeoutSec] is killed and reported as -1, as is one that cannot be started.
     * Off Windows the command goes to the stand-in in stubs.windows.
     */
    fun runCmd(args: List<String>, timeoutSec: Int = 15): Pair<Int, String> {
        if (!WindowsElevation.isWindows()) return stubs.windows.WindowsCommands.run(args, timeoutSec)
        return try {
            val process = ProcessBuilder(args).redirectErrorStream(true).start()
            process.outputStream.close()
            // The output is drained on its own thread so a chatty command cannot block on a full
            // pipe while waitFor runs.
            var output = ""
            val reader = Thread {
                output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            }.apply {
                isDaemon = true
                start()
            }
            if (!process.waitFor(timeoutSec.toLong(), TimeUnit.SECONDS)) {
                process.destroyForcibly()
                reader.join(1_000)
                return -1 to "timeout after ${timeoutSec}s: $output"
            }
            reader.join(5_000)
            process.exitValue() to output
        } catch (e: Exception) {
            -1 to (e.message ?: e::class.simpleName.orEmpty())
        }
    }

    /**
     * Keeps the adapter to tunnel duty: no forwarding or router advertisements on either family,
     * no IPv6 router discovery and no duplicate-address probes. Best effort; results are ignored.
     */
    fun hardenAdapter(name: String) {
        runCmd(
            listOf(
                "netsh", "interface", "ipv4", "set", "interface", "interface=$name",
                "forwarding=disabled", "advertise=disabled", "routerdiscovery=disabled",
            )
        )
        runCmd(
            listOf(
                "netsh", "interface", "ipv6", "set", "interface", "interface=$name",
                "forwarding=disabled", "advertise=disabled", "routerdiscovery=disabled",
                "dadtransmits=0",
            )
        )
    }

    /**
     * Removes what the tunnel leaves behind outside its recorded routes: the on-link catch-all
     * halves of both families, the adapter's DNS servers and its IPv6 address, then the DNS cache
     * that holds answers given through the tunnel. Results are ignored because each item may
     * already be gone.
     */
    fun uninstallLeftoverNetwork() {
        val name = WintunLoader.ADAPTER_NAME
        for (prefix in listOf("0.0.0.0/1", "128.0.0.0/1")) {
            runCmd(listOf("netsh", "interface", "ipv4", "delete", "route", prefix, name, "store=active"))
        }
        for (prefix in listOf("::/1", "8000::/1")) {
            runCmd(listOf("netsh", "interface", "ipv6", "delete", "route", prefix, name))
        }
        runCmd(listOf("netsh", "interface", "ipv4", "delete", "dnsservers", "name=$name", "address=all", "validate=no"))
        runCmd(listOf("netsh", "interface", "ipv6", "delete", "address", name, "fd00:7::2"))
        runCmd(listOf("ipconfig", "/flushdns"))
    }
}
