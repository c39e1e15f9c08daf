/*
 * Stand-in for the Windows network commands (netsh, route, ipconfig) that
 * WindowsTunEngine.runCmd runs. Off Windows, runCmd hands its arguments here: each command does
 * the same on Linux with `ip` (and the per-interface sysctls), and the read commands
 * (`netsh interface ipv4 show interfaces`, `route print -4`) print in the Windows layout that
 * WindowsRoutePlanner parses. DNS servers and interface metrics, which Linux keeps nowhere per
 * interface, are recorded here and shown back.
 *
 * Routes are only ever changed inside a network namespace made for the run: elsewhere every
 * command but the two read commands is refused.
 */
package stubs.windows

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Routes each Windows command line to a handler: `run` lowercases the arguments to tell the two
 * read commands from the rest, refuses the rest unless `insideRunNamespace` holds, and dispatches
 * on the first word. The `netsh` handler splits `key=value` arguments from positional ones and
 * takes the interface from `name`, `interface` or the first positional. It then turns each change
 * into one or more `ip` calls, and `ok` maps a zero exit to "Ok.". `dnsServers` and `metrics` are
 * process-wide maps: set by one call, they are read back by later `show dnsservers` and `show
 * interfaces` calls.
 */
object WindowsCommands {
    private val dnsServers = ConcurrentHashMap<String, List<String>>()
    private val metrics = ConcurrentHashMap<String, Int>()

    /**
     * True when this process runs in a named network namespace (`ip netns add NAME`, then
     * `ip netns exec NAME ...`): its namespace is one of those bound under /run/netns.
     */
    fun insideRunNamespace(): Boolean = try {
        val self = Path.of("/proc/self/ns/net")
        File("/run/netns").listFiles()?.any { Files.isSameFile(self, it.toPath()) } == true
    } catch (_: Exception) {
        false
    }

    /** Runs a Windows command line; returns the exit code and the output as Windows prints it. */
    fun run(args: List<String>, timeoutSec: Int): Pair<Int, String> {
        val reads = args.map { it.lowercase() }.let { it.take(2) == listOf("route", "print") || it.getOrNull(3) == "show" }
        if (!reads && !insideRunNamespace()) {
            return 1 to "stand-in: ${args.joinToString(" ")} refused outside a network namespace made for the run"
        }
        val rest = args.drop(1)
        return when (args.firstOrNull()?.lowercase()) {
            "netsh" -> netsh(rest, timeoutSec)
            "route" -> route(rest, timeoutSec)
            "ipconfig" -> ipconfig(rest)
            else -> 1 to "'${args.firstOrNull()}' is not recognized as an internal or external command."
        }
    }

    // ---- netsh interface ipv4|ipv6 <verb> <noun> ... -------------------------------------------

    private fun netsh(a: List<String>, timeoutSec: Int): Pair<Int, String> {
        if (a.size < 4 || !a[0].equals("interface", true)) return 1 to "The following command was not found: ${a.joinToString(" ")}."
        val v6 = a[1].equals("ipv6", true)
        val fam = if (v6) "-6" else "-4"
        val verb = a[2].lowercase()
        val noun = a[3].lowercase()
        val named = HashMap<String, String>()
        val positional = ArrayList<String>()
        for (arg in a.drop(4)) {
            val eq = arg.indexOf('=')
            if (eq > 0) named[arg.substring(0, eq).lowercase()] = arg.substring(eq + 1) else positional += arg
        }
        val name = named["name"] ?: named["interface"] ?: positional.firstOrNull()
        return when ("$verb $noun") {
            "show interfaces" -> 0 to showInterfaces(timeoutSec)
            "set address" -> {
                val ifName = name ?: return usage()
                val addr = named["addr"] ?: named["address"] ?: positional.getOrNull(1) ?: return usage()
                val prefix = named["mask"]?.let { maskToPrefix(it) } ?: if (v6) 64 else 32
                // "source=static" on IPv4 replaces the interface's addresses.
                if (!v6) ip(timeoutSec, "-4", "addr", "flush", "dev", ifName)
                ok(ip(timeoutSec, fam, "addr", "replace", "$addr/$prefix", "dev", ifName))
                    .also { if (it.first == 0) ip(timeoutSec, "link", "set", "dev", ifName, "up") }
            }
            "delete address" -> {
                val ifName = name ?: return usage()
                val addr = named["address"] ?: named["addr"] ?: positional.getOrNull(1) ?: return usage()
                val prefix = if (addr.contains('/')) "" else if (v6) "/64" else "/32"
                ok(ip(timeoutSec, fam, "addr", "del", "$addr$prefix", "dev", ifName))
            }
            "set subinterface" -> {
                val ifName = name ?: return usage()
                val mtu = named["mtu"] ?: return usage()
                ok(ip(timeoutSec, "link", "set", "dev", ifName, "mtu", mtu))
            }
            "set dnsservers" -> {
                val ifName = name ?: return usage()
                val addr = named["address"]
                dnsServers[ifName] = if (named["source"].equals("static", true) && addr != null) listOf(addr) else emptyList()
                0 to ""
            }
            "add dnsservers" -> {
                val ifName = name ?: return usage()
                val addr = named["address"] ?: return usage()
                val index = (named["index"]?.toIntOrNull() ?: Int.MAX_VALUE) - 1
                dnsServers.compute(ifName) { _, old ->
                    val list = (old ?: emptyList()).toMutableList()
                    list.add(index.coerceIn(0, list.size), addr)
                    list
                }
                0 to ""
            }
            "delete dnsservers" -> {
                val ifName = name ?: return usage()
                val addr = named["address"] ?: positional.getOrNull(1) ?: "all"
                if (addr.equals("all", true)) dnsServers.remove(ifName) else dnsServers.computeIfPresent(ifName) { _, l -> l - addr }
                0 to ""
            }
            "show dnsservers" -> 0 to dnsServers.entries.joinToString("\n") { (n, l) ->
                "Configuration for interface \"$n\"\n    Statically Configured DNS Servers:    ${l.joinToString("\n                                          ")}"
            }
            "set interface" -> {
                val ifName = name ?: return usage()
                named["metric"]?.toIntOrNull()?.let { metrics[ifName] = it }
                val proto = if (v6) "ipv6" else "ipv4"
                named["forwarding"]?.let { sysctl(proto, ifName, "forwarding", if (it.equals("enabled", true)) "1" else "0") }
                named["routerdiscovery"]?.let { if (v6) sysctl(proto, ifName, "accept_ra", if (it.equals("disabled", true)) "0" else "1") }
                named["dadtransmits"]?.let { if (v6) sysctl(proto, ifName, "dad_transmits", it) }
                if (!File("/sys/class/net/$ifName").exists()) 1 to "Element not found." else 0 to "Ok.\n"
            }
            "add route" -> {
                val prefix = positional.getOrNull(0) ?: return usage()
                val ifName = named["interface"] ?: positional.getOrNull(1) ?: return usage()
                val hop = named["nexthop"]
                val args = mutableListOf(fam, "route", "add", prefix)
                if (hop != null && hop != "0.0.0.0" && hop != "::") args += listOf("via", hop)
                args += listOf("dev", ifName, "metric", named["metric"] ?: "1")
                ok(ip(timeoutSec, *args.toTypedArray()))
            }
            "delete route" -> {
                val prefix = positional.getOrNull(0) ?: return usage()
                val ifName = named["interface"] ?: positional.getOrNull(1) ?: return usage()
                ok(ip(timeoutSec, fam, "route", "del", prefix, "dev", ifName))
            }
            else -> 1 to "The following command was not found: interface ${a.drop(1).joinToString(" ")}."
        }
    }

    /** The `netsh interface ipv4 show interfaces` table: Idx, Met, MTU, State, Name. */
    private fun showInterfaces(timeoutSec: Int): String {
        val links = ip(timeoutSec, "-o", "link", "show").second
        val row = Regex("^(\\d+): ([^:@\\s]+)(@\\S+)?: <([^>]*)> mtu (\\d+)")
        return buildString {
            append("\nIdx     Met         MTU          State                Name\n")
            append("---  ----------  ----------  ------------  ---------------------------\n")
            for (line in links.lineSequence()) {
                val m = row.find(line) ?: continue
                val (idx, ifName, _, flags, mtu) = m.destructured
                val up = flags.split(',').let { "UP" in it && "LOWER_UP" in it }
                // An interface with no recorded metric shows a fixed 75 for lo and 25 otherwise,
                // whereas Windows derives automatic interface metrics from the link; a metric set
                // here is only shown back and never reaches the Linux routes.
                val met = metrics[ifName] ?: if (ifName == "lo") 75 else 25
                append(String.format("%3s  %10d  %10s  %-12s  %s\n", idx, met, mtu, if (up) "connected" else "disconnected", ifName))
            }
        }
    }

    // ---- route print|add|delete -----------------------------------------------------------------

    private fun route(a: List<String>, timeoutSec: Int): Pair<Int, String> {
        val verb = a.firstOrNull()?.uppercase() ?: return 1 to "Manipulates network routing tables."
        fun after(word: String): String? = a.indexOfFirst { it.equals(word, true) }.takeIf { it >= 0 }?.let { a.getOrNull(it + 1) }
        return when (verb) {
            "PRINT" -> 0 to routePrint(timeoutSec)
            "ADD", "DELETE" -> {
                val dest = a.getOrNull(1) ?: return 1 to "The route addition failed: bad argument"
                val mask = after("MASK") ?: "255.255.255.255"
                val maskAt = a.indexOfFirst { it.equals("MASK", true) }
                val gw = if (maskAt >= 0) a.getOrNull(maskAt + 2) else a.getOrNull(2)
                val args = mutableListOf("-4", "route", if (verb == "ADD") "add" else "del", "$dest/${maskToPrefix(mask)}")
                if (gw != null && gw != "0.0.0.0" && !gw.equals("METRIC", true) && !gw.equals("IF", true)) {
                    args += listOf("via", gw)
                }
                if (verb == "ADD") {
                    after("IF")?.toIntOrNull()?.let { idx -> nameOfIndex(idx)?.let { args += listOf("dev", it) } }
                    after("METRIC")?.let { args += listOf("metric", it) }
                }
                val (code, out) = ip(timeoutSec, *args.toTypedArray())
                if (code == 0) 0 to " OK!\n" else code to out
            }
            else -> 1 to "Manipulates network routing tables."
        }
    }

    /** `route print -4` in the Windows layout, from the main table. */
    private fun routePrint(timeoutSec: Int): String {
        val addrs = HashMap<String, String>()
        for (line in ip(timeoutSec, "-4", "-o", "addr", "show").second.lineSequence()) {
            val m = Regex("^\\d+:\\s+(\\S+)\\s+inet\\s+([0-9.]+)/").find(line) ?: continue
            addrs.putIfAbsent(m.groupValues[1], m.groupValues[2])
        }
        val rows = StringBuilder()
        for (line in ip(timeoutSec, "-4", "route", "show", "table", "main").second.lineSequence()) {
            val t = line.trim().split(Regex("\\s+"))
            // Route types other than unicast ("unreachable", "blackhole", ...) have no Windows row.
            if (t[0] != "default" && t[0].firstOrNull()?.isDigit() != true) continue
            val (dest, prefix) = if (t[0] == "default") "0.0.0.0" to 0 else
                t[0].substringBefore('/') to (t[0].substringAfter('/', "32").toIntOrNull() ?: continue)
            fun field(k: String) = t.indexOf(k).takeIf { it >= 0 }?.let { t.getOrNull(it + 1) }
            val dev = field("dev")
            val iface = field("src") ?: dev?.let { addrs[it] } ?: "0.0.0.0"
            rows.append(
                String.format(
                    "%17s  %15s  %15s  %15s  %5s\n",
                    dest, prefixToMask(prefix), field("via") ?: "On-link", iface, field("metric") ?: "0",
                )
            )
        }
        // Only the route table and an empty Persistent Routes section are printed, without the
        // Interface List that Windows prints first; any argument after PRINT is ignored, so every
        // `route print` gives this IPv4 view.
        val bar = "=".repeat(75)
        return "$bar\nIPv4 Route Table\n$bar\nActive Routes:\n" +
            "Network Destination        Netmask          Gateway       Interface  Metric\n" +
            rows + "$bar\nPersistent Routes:\n  None\n"
    }

    private fun ipconfig(a: List<String>): Pair<Int, String> =
        if (a.firstOrNull().equals("/flushdns", true)) {
            // Linux here keeps no resolver cache to flush.
            0 to "\nWindows IP Configuration\n\nSuccessfully flushed the DNS Resolver Cache.\n"
        } else {
            1 to "Error: unrecognized or incomplete command line."
        }

    // ---- helpers ----------------------------------------------------------------------------------

    /** Runs `ip` with [args]; exit code and merged output. */
    fun ip(timeoutSec: Int, vararg args: String): Pair<Int, String> = try {
        val p = ProcessBuilder(listOf("ip") + args).redirectErrorStream(true).start()
        p.outputStream.close()
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        if (!p.waitFor(timeoutSec.toLong(), TimeUnit.SECONDS)) {
            p.destroyForcibly()
            -1 to "timeout: $out"
        } else {
            p.exitValue() to out
        }
    } catch (e: Exception) {
        -1 to (e.message ?: "ip failed")
    }

    /** Interface name for a kernel interface index. */
    fun nameOfIndex(index: Int): String? =
        File("/sys/class/net").listFiles()?.firstOrNull { dir ->
            File(dir, "ifindex").takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull() == index
        }?.name

    /** Kernel interface index for a name, or null. */
    fun indexOfName(name: String): Int? =
        File("/sys/class/net/$name/ifindex").takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull()

    private fun ok(result: Pair<Int, String>): Pair<Int, String> =
        if (result.first == 0) 0 to "Ok.\n" else result

    private fun usage(): Pair<Int, String> = 1 to "The syntax supplied for this command is not valid."

    private fun sysctl(proto: String, ifName: String, key: String, value: String) {
        try {
            File("/proc/sys/net/$proto/conf/$ifName/$key").writeText(value)
        } catch (_: Exception) {
            // IPv6 may be off in the namespace; Windows ignores such settings the same way.
        }
    }

    private fun maskToPrefix(mask: String): Int =
        mask.split('.').sumOf { Integer.bitCount(it.toIntOrNull() ?: 0) }

    private fun prefixToMask(prefix: Int): String {
        val bits = if (prefix == 0) 0 else (-1 shl (32 - prefix))
        return listOf(24, 16, 8, 0).joinToString(".") { ((bits ushr it) and 0xFF).toString() }
    }
}
