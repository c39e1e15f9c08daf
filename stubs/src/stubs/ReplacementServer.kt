// Replacement for the VPN's own server, for local runs and tests: one program that starts what its
// settings file names (stubs/replacement-server.properties by default): the control plane
// (HTTP/JSON, 127.0.0.1:18080), the exits (data plane, e.g. on 127.0.0.2: UDP 7443, stealth TCP
// 7445, session registration on 7444) and the DNS resolver for the tunnel (DoH on 127.0.0.1:8053,
// DNS over TCP on 5353).
// Start: mvn -q compile exec:java -Dexec.mainClass=stubs.ReplacementServerKt [-Dexec.args=<settings file>]
package stubs

import java.io.File
import stubs.controlplane.ReplacementSettings
import stubs.controlplane.startControlPlane

/** Starts every part of the replacement server that the settings name and runs until the process is stopped. */
fun main(args: Array<String>) {
    val settingsFile = File(args.getOrNull(0) ?: ReplacementSettings.DEFAULT_FILE)
    val settings = ReplacementSettings.load(settingsFile)
    val parts = mutableListOf<AutoCloseable>()
    settings.controlPlane?.let { (host, port) ->
        val controlPlane = startControlPlane(host, port, settings).also(parts::add)
        println("Control plane on ${controlPlane.baseUrl} (settings: ${settingsFile.path})")
        println("Bootstrap manifests signed with the key (SPKI hex) ${controlPlane.publicKeySpkiHex}")
    }
    for ((host, udpPort, tcpPort) in settings.exits) {
        parts += stubs.exit.startExit(host, udpPort, tcpPort, settings.ticketKey)
        println("Exit on $host: UDP $udpPort, TCP $tcpPort, sessions on http://$host:${udpPort + 1}/sessions")
    }
    settings.dnsResolver?.let { (host, dohPort, tcpPort) ->
        parts += stubs.dns.startDnsResolver(host, dohPort, tcpPort)
        println("DNS resolver on $host: DoH $dohPort, TCP $tcpPort")
    }
    Runtime.getRuntime().addShutdownHook(Thread {
        parts.reversed().forEach { it.close() }
    })
    Thread.currentThread().join()
}
