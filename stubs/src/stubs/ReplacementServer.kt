// Replacement for the VPN's own server, for local runs and tests: one program that starts the
// control plane (HTTP/JSON on 127.0.0.1:18080), the exit (data plane on 127.0.0.2, UDP 7443,
// stealth TCP 7445, session registration on 7444) and the DNS resolver for the tunnel
// (DoH on 127.0.0.1:8053, DNS over TCP on 5353).
// Start: mvn -q compile exec:java -Dexec.mainClass=stubs.ReplacementServerKt [-Dexec.args=<settings file>]
package stubs

import java.io.File
import stubs.controlplane.ReplacementSettings
import stubs.controlplane.startControlPlane

/** Starts every part of the replacement server and runs until the process is stopped. */
fun main(args: Array<String>) {
    val settingsFile = File(args.getOrNull(0) ?: ReplacementSettings.DEFAULT_FILE)
    val controlPlane = startControlPlane("127.0.0.1", 18080, ReplacementSettings.load(settingsFile))
    println("Control plane on ${controlPlane.baseUrl} (settings: ${settingsFile.path})")
    val exit = stubs.exit.startExit(host = "127.0.0.2", udpPort = 7443, tcpPort = 7445)
    println("Exit on 127.0.0.2: UDP 7443, TCP 7445, sessions on http://127.0.0.2:7444/sessions")
    val dns = stubs.dns.startDnsResolver(host = "127.0.0.1", dohPort = 8053, tcpPort = 5353)
    println("DNS resolver on 127.0.0.1: DoH 8053, TCP 5353")
    Runtime.getRuntime().addShutdownHook(Thread {
        dns.close()
        exit.close()
        controlPlane.close()
    })
    Thread.currentThread().join()
}
