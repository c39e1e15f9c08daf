/*
 * Stand-in for the public resolvers the tunnel's DNS stub asks (the DoH endpoints and TCP:53
 * resolvers in DnsOverHttps). It serves DoH over plain HTTP (POST application/dns-message, as
 * DnsOverHttps sends it once `ximera.doh.endpoints` points here) and DNS over TCP (two-byte length
 * prefix, for `ximera.dns.tcpResolvers`), and answers A and AAAA questions from this machine's
 * resolver (InetAddress lookups: /etc/hosts and its configured DNS). Other types get an empty
 * NOERROR, unknown names NXDOMAIN, unreadable queries FORMERR.
 *
 * Inside a run's network namespace whose routes lead into the tunnel, start its JVM with
 * `-Djdk.net.hosts.file=FILE`: lookups then read only that file and never go back through the
 * tunnel to this resolver.
 */
package stubs.dns

import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.UnknownHostException
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Starts the resolver: DoH at `http://[host]:[dohPort]/dns-query`, DNS over TCP at
 * [host]:[tcpPort]. Closing it stops both.
 */
fun startDnsResolver(host: String, dohPort: Int, tcpPort: Int): AutoCloseable {
    val pool = Executors.newCachedThreadPool { r -> Thread(r, "dns-resolver").apply { isDaemon = true } }
    val http = HttpServer.create(InetSocketAddress(host, dohPort), 0)
    http.executor = pool
    http.createContext("/dns-query") { ex ->
        try {
            if (ex.requestMethod != "POST") {
                ex.sendResponseHeaders(405, -1)
            } else {
                val answer = answer(ex.requestBody.readBytes())
                ex.responseHeaders.add("Content-Type", "application/dns-message")
                ex.sendResponseHeaders(200, answer.size.toLong())
                ex.responseBody.write(answer)
            }
        } finally {
            ex.close()
        }
    }
    http.start()

    val tcp = ServerSocket()
    tcp.reuseAddress = true
    tcp.bind(InetSocketAddress(host, tcpPort))
    thread(isDaemon = true, name = "dns-resolver-tcp") {
        while (!tcp.isClosed) {
            val socket = try {
                tcp.accept()
            } catch (_: Exception) {
                break
            }
            pool.execute {
                socket.use { s ->
                    val input = DataInputStream(s.getInputStream())
                    val output = DataOutputStream(s.getOutputStream())
                    try {
                        // One connection may carry several queries (RFC 7766).
                        while (true) {
                            val query = ByteArray(input.readUnsignedShort())
                            input.readFully(query)
                            val reply = answer(query)
                            output.writeShort(reply.size)
                            output.write(reply)
                            output.flush()
                        }
                    } catch (_: EOFException) {
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }
    return AutoCloseable {
        http.stop(0)
        tcp.close()
        pool.shutdownNow()
    }
}

private const val TYPE_A = 1
private const val TYPE_AAAA = 28

/** The reply to one DNS query message. */
internal fun answer(query: ByteArray): ByteArray {
    if (query.size < 12) return ByteArray(0)
    val qdcount = u16(query, 4)
    val nameEnd = if (qdcount == 1) skipName(query, 12) else null
    if (nameEnd == null || nameEnd + 4 > query.size) return header(query, rcode = 1, qEnd = 12, count = 0)
    val qEnd = nameEnd + 4
    val name = readName(query, 12)
    val qtype = u16(query, nameEnd)
    val addresses = try {
        InetAddress.getAllByName(name).toList()
    } catch (_: UnknownHostException) {
        return header(query, rcode = 3, qEnd = qEnd, count = 0)
    }
    val rdata = when (qtype) {
        TYPE_A -> addresses.filterIsInstance<Inet4Address>().map { it.address }
        TYPE_AAAA -> addresses.filterIsInstance<Inet6Address>().map { it.address }
        else -> emptyList()
    }
    val out = java.io.ByteArrayOutputStream()
    out.write(header(query, rcode = 0, qEnd = qEnd, count = rdata.size))
    for (data in rdata) {
        // Name: pointer to the question at offset 12; class IN; TTL 60 s.
        out.write(byteArrayOf(0xC0.toByte(), 12, (qtype ushr 8).toByte(), qtype.toByte(), 0, 1, 0, 0, 0, 60))
        out.write(byteArrayOf((data.size ushr 8).toByte(), data.size.toByte()))
        out.write(data)
    }
    return out.toByteArray()
}

/** Header and echoed question: QR, the query's RD, RA, [rcode]; [count] answers follow. */
private fun header(query: ByteArray, rcode: Int, qEnd: Int, count: Int): ByteArray {
    val out = query.copyOfRange(0, qEnd)
    val flags = 0x8000 or (u16(query, 2) and 0x0100) or 0x0080 or rcode
    out[2] = (flags ushr 8).toByte(); out[3] = flags.toByte()
    out[4] = 0; out[5] = if (qEnd > 12) 1 else 0
    out[6] = (count ushr 8).toByte(); out[7] = count.toByte()
    for (i in 8 until 12) out[i] = 0
    return out
}

private fun skipName(msg: ByteArray, start: Int): Int? {
    var off = start
    while (off < msg.size) {
        val len = msg[off].toInt() and 0xFF
        if (len == 0) return off + 1
        if (len and 0xC0 != 0) return null
        off += 1 + len
    }
    return null
}

private fun readName(msg: ByteArray, start: Int): String {
    val labels = ArrayList<String>()
    var off = start
    while (true) {
        val len = msg[off].toInt() and 0xFF
        if (len == 0) break
        labels += String(msg, off + 1, len, Charsets.ISO_8859_1)
        off += 1 + len
    }
    return labels.joinToString(".")
}

private fun u16(b: ByteArray, off: Int): Int = ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)
