/*
 * The work VPN's endpoints on the replacement server: the key confirmation at
 * support.corp.example (/api/app/vpn/confirm), the tunnel's second health probe
 * (/_matrix/client/versions), and WssFarEnd, the far end of WssRelay's WebSocket over 443.
 */
package stubs.server

import java.io.DataInputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLServerSocket
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class Vpn(private val chat: Chat) {
    /** The device keys confirmed so far. */
    val confirmed = CopyOnWriteArrayList<String>()

    fun handle(r: Request): Reply? = when ("${r.method} ${r.path}") {
        "POST /api/app/vpn/confirm" -> {
            chat.caller(r)
            confirmed += r.bodyAs(JsonObject.serializer())["pubkey"]?.jsonPrimitive?.content ?: throw HttpError(400, "pubkey is missing")
            Reply(200, "{\"ok\":true}")
        }
        "GET /_matrix/client/versions" -> Reply(200, "{\"versions\":[\"v1.1\"]}")
        else -> null
    }
}

/**
 * WssRelay's far end: a WebSocket endpoint over TLS on its own loopback port. The request's `port`
 * query parameter names the UDP port on 127.0.0.1 to relay to; each binary message goes there as
 * one datagram and each datagram that comes back goes to the WebSocket as one binary message.
 */
class WssFarEnd(port: Int) {
    private val server = tls().serverSocketFactory.createServerSocket(port, 50, InetAddress.getLoopbackAddress()) as SSLServerSocket
    val port: Int get() = server.localPort

    fun start(): WssFarEnd {
        Thread({
            while (!server.isClosed) {
                val c = runCatching { server.accept() }.getOrNull() ?: break
                Thread({ runCatching { serve(c) }; c.close() }, "wss-far-end").apply { isDaemon = true }.start()
            }
        }, "wss-far-end").apply { isDaemon = true }.start()
        return this
    }

    fun stop() = server.close()

    private fun serve(c: Socket) {
        val inp = DataInputStream(c.getInputStream())
        val head = generateSequence { readLine(inp).takeIf { it.isNotEmpty() } }.toList()
        val target = Regex("[?&]port=(\\d+)").find(head.first())?.groupValues?.get(1)?.toInt()
        // Only the port parameter and Sec-WebSocket-Key are checked here. A handshake without the
        // Upgrade or Connection headers still gets a 101, where a standard WebSocket server
        // answers it with an error.
        val key = head.firstOrNull { it.startsWith("Sec-WebSocket-Key:", true) }?.substringAfter(':')?.trim()
        val out = c.getOutputStream()
        if (target == null || key == null) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        out.flush()
        val udp = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        udp.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), target))
        Thread({
            val buf = ByteArray(65535)
            while (!udp.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                runCatching { udp.receive(p) }.onFailure { return@Thread }
                runCatching { frame(out, 2, p.data.copyOf(p.length)) }
            }
        }, "wss-far-end-udp").apply { isDaemon = true }.start()
        try {
            while (true) {
                val b0 = inp.readUnsignedByte()
                val b1 = inp.readUnsignedByte()
                val len = when (val n = b1 and 0x7F) { 126 -> inp.readUnsignedShort().toLong(); 127 -> inp.readLong(); else -> n.toLong() }
                // Unmasked client frames are accepted and read as they are, while a standard
                // WebSocket server closes the connection when a client frame has no mask.
                val mask = if (b1 and 0x80 != 0) ByteArray(4).also(inp::readFully) else null
                val data = ByteArray(len.toInt()).also(inp::readFully)
                mask?.let { m -> for (i in data.indices) data[i] = (data[i].toInt() xor m[i % 4].toInt()).toByte() }
                // Text, continuation and pong frames are read and then dropped, so a fragmented
                // message is never put back together as a WebSocket server would.
                when (b0 and 0x0F) {
                    2 -> udp.send(DatagramPacket(data, data.size))
                    8 -> { frame(out, 8, data); break }
                    9 -> frame(out, 10, data)
                }
            }
        } finally {
            udp.close()
        }
    }

    private fun readLine(inp: DataInputStream) = buildString {
        while (true) {
            val ch = inp.readUnsignedByte().toChar()
            if (ch == '\n') break
            if (ch != '\r') append(ch)
        }
    }

    /** One unmasked, final frame with [opcode]. */
    private fun frame(out: OutputStream, opcode: Int, data: ByteArray) = synchronized(out) {
        out.write(0x80 or opcode)
        when {
            data.size < 126 -> out.write(data.size)
            data.size < 65536 -> { out.write(126); out.write(data.size shr 8); out.write(data.size and 0xFF) }
            else -> { out.write(127); repeat(8) { i -> out.write(((data.size.toLong() shr (56 - 8 * i)) and 0xFF).toInt()) } }
        }
        out.write(data)
        out.flush()
    }
}
