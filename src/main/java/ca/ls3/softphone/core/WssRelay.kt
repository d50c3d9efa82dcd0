package ca.ls3.softphone.core

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit

/**
 * Carries UDP over a WebSocket on 443: datagrams sent to the loopback [port] go to
 * `wss://host/path` as one binary message each, and each binary message that comes back goes to
 * the last local sender. The far end is told the target UDP port as the `port` query parameter.
 */
class WssRelay(private val host: String, private val path: String, private val targetPort: Int) {
    private val udp = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    /** The loopback UDP port that the tunnel sends to. */
    val port: Int get() = udp.localPort
    @Volatile private var peer: SocketAddress? = null
    @Volatile private var ws: WebSocket? = null

    /** Opens the WebSocket (throwing when it can't) and starts relaying. */
    fun start(): WssRelay {
        val socket = try {
            HttpClient.newHttpClient().newWebSocketBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(10))
                .buildAsync(URI("wss://$host/${path.trimStart('/')}?port=$targetPort"), Inbound())
                .get(15, TimeUnit.SECONDS)
        } catch (e: Exception) {
            udp.close()
            throw java.io.IOException("the 443 relay to $host did not open: ${e.cause?.message ?: e.message}", e)
        }
        ws = socket
        Thread({
            val buf = ByteArray(65535)
            while (!udp.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                runCatching { udp.receive(p) }.onFailure { return@Thread }
                peer = p.socketAddress
                runCatching { socket.sendBinary(ByteBuffer.wrap(p.data.copyOf(p.length)), true).get() }
            }
        }, "wss-relay").apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        runCatching { ws?.sendClose(WebSocket.NORMAL_CLOSURE, "") }
        runCatching { ws?.abort() }
        udp.close()
    }

    private inner class Inbound : WebSocket.Listener {
        private var pending = java.io.ByteArrayOutputStream()

        override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
            val bytes = ByteArray(data.remaining()).also { data.get(it) }
            pending.write(bytes)
            if (last) {
                val whole = pending.toByteArray()
                pending = java.io.ByteArrayOutputStream()
                peer?.let { runCatching { udp.send(DatagramPacket(whole, whole.size, it)) } }
            }
            webSocket.request(1)
            return null
        }
    }
}
