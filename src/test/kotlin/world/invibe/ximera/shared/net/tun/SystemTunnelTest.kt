/*
 * Builds a small network with `ip` (root needed) and drives the system tunnel through it. It makes
 * two namespaces joined by a veth pair; the server side holds exit A on the link, and exit B and
 * the page on its loopback. The replacement server and a Python HTTP server run in the server
 * namespace, and each test starts SystemTunnelClient as its own JVM in the client namespace. The
 * test reads only the client's `@` lines, in order, and up clears anything left from an earlier
 * run before building.
 */
package world.invibe.ximera.shared.net.tun

import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import stubs.controlplane.ReplacementSettings
import world.invibe.ximera.shared.vpn.ConnectionHealPolicy

/**
 * The system tunnel as XimeraClient brings it up on the TUN stand-in: two network namespaces made
 * here and joined by a veth pair, the replacement server with exits A and B in one, a page behind
 * the exits, and the client ([SystemTunnelClient]) in the other.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SystemTunnelTest {
    /**
     * Holds the server settings, hosts file, pages, server logs and each client's home directory.
     */
    private val work = Files.createTempDirectory("ximera-tunnel").toFile()
    /**
     * The Maven Surefire class path when there is one, otherwise this JVM's, so the child JVMs
     * load the same classes.
     */
    private val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    /**
     * The java executable running this test, reused for the server and the clients.
     */
    private val java = ProcessHandle.current().info().command().get()
    private val servers = mutableListOf<Process>()

    @BeforeAll
    fun up() {
        // Namespaces left by an aborted run would make `netns add` fail, so they are removed
        // first.
        down()
        ip("netns", "add", SRV)
        ip("netns", "add", CLI)
        ip("-n", SRV, "link", "set", "lo", "up")
        ip("-n", CLI, "link", "set", "lo", "up")
        // One veth pair, with each end created directly inside its namespace.
        ip("link", "add", "ximera-t0", "netns", SRV, "type", "veth", "peer", "name", "ximera-t1", "netns", CLI)
        ip("-n", SRV, "addr", "add", "$EXIT_A/30", "dev", "ximera-t0")
        ip("-n", SRV, "link", "set", "ximera-t0", "up")
        // EXIT_B and the page live on the server's loopback, so the client can reach them only
        // through its route via EXIT_A.
        ip("-n", SRV, "addr", "add", "$EXIT_B/32", "dev", "lo")
        ip("-n", SRV, "addr", "add", "$PAGE_ADDR/32", "dev", "lo")
        ip("-n", CLI, "addr", "add", "198.18.0.2/30", "dev", "ximera-t1")
        ip("-n", CLI, "link", "set", "ximera-t1", "up")
        // All of the client's traffic, including traffic to EXIT_B and the page, enters the server
        // namespace through EXIT_A.
        ip("-n", CLI, "route", "add", "default", "via", EXIT_A)
        // The client's resolver: an address routed into the tunnel, where its DNS stub answers.
        File("/etc/netns/$CLI").mkdirs()
        // `ip netns exec` mounts /etc/netns/<name>/resolv.conf over /etc/resolv.conf for the
        // commands it runs.
        File("/etc/netns/$CLI/resolv.conf").writeText("nameserver 198.18.2.53\n")

        // The default replacement settings with overrides: the control plane on EXIT_A:18080, both
        // exits with their UDP and TCP ports, the DNS resolver ports and the server list.
        val settings = Properties().apply {
            File(ReplacementSettings.DEFAULT_FILE).reader().use(::load)
            setProperty("controlPlane", "$EXIT_A:18080")
            setProperty("exits", "$EXIT_A|7443|7445,$EXIT_B|7443|7445")
            setProperty("dnsResolver", "$EXIT_A|8053|5353")
            setProperty("servers", "$EXIT_A|7443|7445|Exit A,$EXIT_B|7443|7445|Exit B")
            setProperty("controlPlaneUrls", CONTROL_PLANE)
            setProperty("feedbackDir", "")
        }
        File(work, "server.properties").writer().use { settings.store(it, null) }
        // Passed to the server JVM with jdk.net.hosts.file, so PAGE_NAME resolves to PAGE_ADDR on
        // the server side.
        File(work, "hosts").writeText("$PAGE_ADDR $PAGE_NAME\n")
        File(work, "www").mkdir()
        File(work, "www/index.html").writeText("behind the exit")
        // BIG bytes, which the client downloads to check that session traffic counts the whole
        // body.
        File(work, "www/big").writeText("x".repeat(BIG))
        // The replacement server, launched by its main class with the path of the settings file.
        servers += inSrv(java, "-cp", classPath, "-Djdk.net.hosts.file=${work}/hosts", "stubs.ReplacementServerKt", "$work/server.properties")
        // The page on port 8000, bound to PAGE_ADDR and serving the www directory.
        servers += inSrv("python3", "-m", "http.server", "8000", "--bind", PAGE_ADDR, "--directory", "$work/www")
        val deadline = System.currentTimeMillis() + 60_000
        // Setup waits only for the control plane: bash's /dev/tcp opens a connection to
        // EXIT_A:18080 inside the server namespace, tried every 500 ms for up to 60 s.
        while (ProcessBuilder("ip", "netns", "exec", SRV, "bash", "-c", "echo > /dev/tcp/$EXIT_A/18080").start().waitFor() != 0) {
            check(System.currentTimeMillis() < deadline) { "the replacement server did not start" }
            Thread.sleep(500)
        }
    }

    @AfterAll
    fun down() {
        // Each process is destroyed and then waited for, so nothing still holds the namespaces
        // when they are deleted.
        servers.forEach { it.destroy() }
        servers.forEach { it.waitFor() }
        // Exit codes are ignored here, so down also works when the namespaces do not exist.
        ProcessBuilder("ip", "netns", "del", CLI).start().waitFor()
        ProcessBuilder("ip", "netns", "del", SRV).start().waitFor()
        File("/etc/netns/$CLI").deleteRecursively()
    }

    @Test
    fun pageByNameThroughTheTunnelCountedWholeThenAFrozenExitFailsOverToTheOther() {
        val client = client("tunnel")
        // next() blocks until the client prints its next report, so the checks follow the client's
        // order.
        val out = reports(client)
        assertEquals("@PAGE behind the exit", out.next())
        assertEquals("@COUNTED $BIG true", out.next())
        assertEquals("@FREEZE", out.next())
        // Exit B stops answering: what reaches its address is dropped from now on.
        ip("-n", SRV, "addr", "del", "$EXIT_B/32", "dev", "lo")
        try {
            // The newline ends the client's readLine after @FREEZE and starts its frozen-exit
            // traffic.
            client.outputStream.write("\n".toByteArray())
            client.outputStream.flush()
            assertEquals("@FAILOVER $EXIT_A behind the exit", out.next())
        } finally {
            // Restored in finally so exit B exists again even when the failover check fails.
            ip("-n", SRV, "addr", "add", "$EXIT_B/32", "dev", "lo")
        }
        // The client calls exitProcess(0) after its last report; the wait confirms that it got
        // there.
        assertTrue(client.waitFor(30, TimeUnit.SECONDS))
    }

    @Test
    fun aTunnelThatCarriesNothingFallsBackToSocks() {
        val client = client("dead")
        val out = reports(client)
        // The SOCKS fallback headline has to be among the distinct heal headlines the client
        // collected.
        assertTrue(ConnectionHealPolicy.socksFallbackUi(isRu = false).headline in out.next().removePrefix("@HEAL ").split('|'))
        assertEquals("@PROXY true behind the exit", out.next())
        assertTrue(client.waitFor(30, TimeUnit.SECONDS))
    }

    @Test
    fun aStopWhileTheTunnelIsJudgedLeavesTheSystemProxyOff() {
        val client = client("stop")
        // In stop mode the client prints a single report.
        assertEquals("@PROXY false", reports(client).next())
        assertTrue(client.waitFor(30, TimeUnit.SECONDS))
    }

    /** The client's report lines; its log lines are passed over. */
    private fun reports(client: Process): Iterator<String> =
        client.inputStream.bufferedReader().lineSequence().filter { it.startsWith("@") }.iterator()

    /** [SystemTunnelClient] in [mode], in the client's namespace, with the settings the app would be given. */
    private fun client(mode: String): Process = ProcessBuilder(
        "ip", "netns", "exec", CLI, java, "-cp", classPath,
        "-Djava.awt.headless=true",
        "-Duser.home=$work/home",
        "-Djava.util.prefs.userRoot=$work/home/prefs-$mode",
        "-Duser.language=en",
        "-Dximera.catalogServers=$EXIT_A|7443|7445|Exit A",
        "-Dximera.publicCatalogServers=$EXIT_A|7443|7445|Exit A",
        "-Dximera.controlPlaneUrls=$CONTROL_PLANE",
        "-Dximera.bootstrapHttpsUrls=$CONTROL_PLANE/bootstrap",
        "-Dximera.sniLabels=$EXIT_A=edge,$EXIT_B=edge",
        "-Dximera.doh.endpoints=http://$EXIT_A:8053/dns-query",
        "-Dximera.dns.tcpResolvers=$EXIT_A:5353",
        "world.invibe.ximera.shared.net.tun.SystemTunnelClientKt", mode,
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()

    /**
     * The log file is named by how many servers were started before: srv-0.log for the replacement
     * server, srv-1.log for the page server, with stderr merged in.
     */
    private fun inSrv(vararg command: String): Process =
        ProcessBuilder("ip", "netns", "exec", SRV, *command).redirectErrorStream(true)
            .redirectOutput(File(work, "srv-${servers.size}.log")).start()

    private fun ip(vararg args: String) {
        val p = ProcessBuilder("ip", *args).redirectErrorStream(true).start()
        // All output is read before waitFor, so a full pipe cannot block the command; a nonzero
        // exit throws with the command and what it printed.
        val text = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "ip ${args.joinToString(" ")}: $text" }
    }

    /**
     * SystemTunnelClient uses these constants too, so both processes agree on the addresses.
     */
    companion object {
        const val SRV = "ximera-test-srv"
        const val CLI = "ximera-test-cli"
        const val EXIT_A = "198.18.0.1"
        const val EXIT_B = "198.18.1.2"
        const val PAGE_ADDR = "198.18.1.1"
        const val PAGE_NAME = "page.replacement.test"
        /**
         * Must match the `controlPlane` setting written in up.
         */
        const val CONTROL_PLANE = "http://$EXIT_A:18080"
        const val BIG = 20_000_000
    }
}
