/*
 * Stand-in for the wireproxy helper that VpnTunnel starts as `wireproxy -s -c <conf>`. It reads
 * the conf that VpnTunnel writes: [Socks5] BindAddress becomes a SOCKS5 server (CONNECT, no
 * authentication) and [TCPClientTunnel] BindAddress forwards to Target. There is no WireGuard:
 * the far side of the tunnel is this machine, so each connection goes straight to its target.
 * It prints a line for each connection and runs until it is stopped.
 */
package stubs.wireproxy

import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

fun main(args: Array<String>) {
    val conf = File(args[args.indexOf("-c") + 1]).readLines()
    fun setting(section: String, key: String): String? = conf
        .dropWhile { it.trim() != "[$section]" }.drop(1).takeWhile { !it.trim().startsWith("[") }
        .firstOrNull { it.substringBefore('=').trim() == key }?.substringAfter('=')?.trim()
    setting("Socks5", "BindAddress")?.let { bind -> listen(bind) { c -> socks(c) } }
    setting("TCPClientTunnel", "BindAddress")?.let { bind ->
        val target = setting("TCPClientTunnel", "Target")!!
        listen(bind) { c ->
            println("tunnel: ${c.remoteSocketAddress} -> $target")
            pipe(c, DataInputStream(c.getInputStream()), Socket(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()))
        }
    }
    println("wireproxy stand-in: up")
    Thread.currentThread().join()
}

private fun listen(bind: String, serve: (Socket) -> Unit) {
    val server = ServerSocket(bind.substringAfterLast(':').toInt(), 50, InetAddress.getByName(bind.substringBeforeLast(':')))
    Thread {
        while (true) {
            val c = server.accept()
            Thread { runCatching { serve(c) }.onFailure { println("error: ${it.message}"); c.close() } }.start()
        }
    }.start()
}

private fun socks(c: Socket) {
    val inp = DataInputStream(c.getInputStream())
    val out = c.getOutputStream()
    if (inp.readUnsignedByte() != 5) return c.close()
    repeat(inp.readUnsignedByte()) { inp.readUnsignedByte() }
    out.write(byteArrayOf(5, 0))
    inp.readUnsignedByte()
    val cmd = inp.readUnsignedByte()
    inp.readUnsignedByte()
    val host = when (inp.readUnsignedByte()) {
        1 -> InetAddress.getByAddress(ByteArray(4).also(inp::readFully)).hostAddress
        4 -> InetAddress.getByAddress(ByteArray(16).also(inp::readFully)).hostAddress
        else -> String(ByteArray(inp.readUnsignedByte()).also(inp::readFully), Charsets.US_ASCII)
    }
    val port = inp.readUnsignedShort()
    val target = runCatching { if (cmd == 1) Socket(host, port) else null }.getOrNull()
    println("socks: connect $host:$port ${if (target != null) "ok" else "refused"}")
    out.write(byteArrayOf(5, if (target != null) 0 else 5, 0, 1, 0, 0, 0, 0, 0, 0))
    out.flush()
    if (target == null) return c.close()
    pipe(c, inp, target)
}

private fun pipe(a: Socket, aIn: InputStream, b: Socket) {
    Thread { copy(b.getInputStream(), a.getOutputStream()); runCatching { a.shutdownOutput() } }.start()
    copy(aIn, b.getOutputStream())
    runCatching { b.shutdownOutput() }
}

private fun copy(i: InputStream, o: OutputStream) = runCatching {
    val buf = ByteArray(16384)
    while (true) {
        val n = i.read(buf)
        if (n < 0) break
        o.write(buf, 0, n)
    }
}
