/*
 * PBX stand-in: a small program on 127.0.0.1 that the pjsua2 stand-in (stubs/pjsua2) registers
 * with and places calls through, over its own line protocol on plain TCP. It checks the accounts
 * it is started with, offers calls between registered extensions, refuses unknown numbers (404)
 * and lines in do-not-disturb (486), and relays ringing, answer, hang-up, DTMF and hold both ways.
 * Typed on standard input, `call <ext> "<From display name>" <number> [Header: value]...` rings an
 * extension as an outside caller and `bye <ext>` ends that call.
 *
 * Usage: stubs.pbx.PbxKt [--port 5073] ext:password...
 */
package stubs.pbx

import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger

class Pbx(private val accounts: Map<String, String>, port: Int = 5073, private val log: (String) -> Unit = ::println) {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    private val lines = mutableMapOf<String, Line>()
    private val outside = mutableMapOf<String, Bridge>()
    private val refs = AtomicInteger()

    inner class Line(private val socket: Socket) {
        var ext: String? = null
        var dnd = false
        val bridges = mutableMapOf<String, Bridge>()
        private val out = PrintWriter(socket.getOutputStream().bufferedWriter(), true)
        fun send(vararg text: String) = synchronized(out) { text.forEach(out::println) }
        fun close() = runCatching { socket.close() }
    }

    /** One side of a call: a registered line, or (line null) the outside caller typed on stdin. */
    class Leg(val line: Line?, val ref: String, val name: String)

    class Bridge(val caller: Leg, val callee: Leg) {
        var answered = false
        fun other(leg: Leg) = if (leg === caller) callee else caller
        fun leg(line: Line?, ref: String) = if (caller.line === line && caller.ref == ref) caller else callee
    }

    fun start(): Pbx {
        Thread({
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                Thread({ serve(Line(s), s) }, "pbx-line").apply { isDaemon = true }.start()
            }
        }, "pbx-accept").apply { isDaemon = true }.start()
        log("PBX listening on 127.0.0.1:$port with ${accounts.keys.sorted().joinToString(", ")}")
        return this
    }

    fun stop() {
        server.close()
        synchronized(this) { lines.values.toList() }.forEach { it.close() }
    }

    private fun serve(line: Line, socket: Socket) {
        val reader = socket.getInputStream().bufferedReader()
        runCatching {
            while (true) handle(line, (reader.readLine() ?: break).split(" ", limit = 4))
        }
        synchronized(this) {
            line.bridges.values.toList().forEach { b -> end(b, b.caller.takeIf { it.line === line } ?: b.callee) }
            line.ext?.let { lines.remove(it, line) }
        }
    }

    @Synchronized
    private fun handle(line: Line, p: List<String>) {
        val ref = p.getOrElse(1) { "" }
        when (p[0]) {
            "REGISTER" -> if (accounts[ref] != null && accounts[ref] == p.getOrNull(2)) {
                line.ext = ref
                line.dnd = p.getOrElse(3) { "" }.contains(";dnd=1")
                lines[ref] = line
                line.send("REG 200 OK")
                log("REGISTER $ref 200 OK${if (line.dnd) " (do not disturb)" else ""}")
            } else {
                line.send("REG 403 Forbidden")
                log("REGISTER $ref 403 Forbidden")
            }
            "UNREGISTER" -> {
                line.ext?.let { lines.remove(it, line) }
                line.send("REG 200 OK")
                log("UNREGISTER ${line.ext}")
            }
            "INVITE" -> invite(Leg(line, ref, line.ext ?: "?"), p.getOrElse(2) { "" }, "<sip:${line.ext}@127.0.0.1>", emptyList())
            else -> {
                val bridge = line.bridges[ref] ?: return
                val leg = bridge.leg(line, ref)
                val other = bridge.other(leg)
                when (p[0]) {
                    "RING" -> relay(other, "RINGING", "${leg.name} rings")
                    "ANSWER" -> { bridge.answered = true; relay(other, "ANSWER", "${leg.name} answered") }
                    "BYE" -> end(bridge, leg)
                    "DTMF" -> relay(other, "DTMF ${other.ref} ${p.getOrElse(2) { "" }}", "${leg.name} sent DTMF ${p.getOrElse(2) { "" }}")
                    "HOLD", "RESUME" -> relay(other, p[0], "${leg.name} ${if (p[0] == "HOLD") "holds" else "resumes"}")
                }
            }
        }
    }

    private fun invite(caller: Leg, number: String, from: String, headers: List<String>) {
        val callee = lines[number]
        val refusal = when {
            caller.line != null && caller.line.ext == null -> "403 Forbidden"
            callee == null -> "404 Not Found"
            callee.dnd -> "486 Busy Here"
            else -> null
        }
        log("CALL ${caller.name} -> $number${refusal?.let { ": $it" } ?: ""}")
        if (refusal != null) return refuse(caller, refusal)
        val leg = Leg(callee, "p${refs.incrementAndGet()}", number)
        val bridge = Bridge(caller, leg)
        if (caller.line != null) caller.line.bridges[caller.ref] = bridge else outside[number] = bridge
        callee!!.bridges[leg.ref] = bridge
        callee.send("OFFER ${leg.ref}", "From: $from", "To: <sip:$number@127.0.0.1>", *headers.toTypedArray(), "")
    }

    private fun refuse(caller: Leg, status: String) {
        caller.line?.send("BYE ${caller.ref} $status") ?: log("OUTSIDE ${caller.name} refused: $status")
    }

    /** [what] is the line protocol's word (or whole text) for the other leg; [event] is printed. */
    private fun relay(to: Leg, what: String, event: String) {
        log(event)
        if (to.line == null) return
        to.line.send(if (what.contains(' ')) what else "$what ${to.ref}")
    }

    private fun end(bridge: Bridge, by: Leg) {
        val other = bridge.other(by)
        bridge.caller.line?.bridges?.remove(bridge.caller.ref)
        bridge.callee.line?.bridges?.remove(bridge.callee.ref)
        outside.values.remove(bridge)
        val status = when {
            bridge.answered -> "200 Normal call clearing"
            by === bridge.callee -> "603 Decline"
            else -> "487 Request Terminated"
        }
        log("${by.name} hung up (${status})")
        other.line?.send("BYE ${other.ref} $status")
    }

    /** Typed commands: `call <ext> "<display>" <number> [Header: value]...` and `bye <ext>`. */
    @Synchronized
    fun command(text: String) {
        val call = Regex("^call\\s+(\\S+)\\s+\"([^\"]*)\"\\s+(\\S+)\\s*(.*)$").find(text.trim())
        val bye = Regex("^bye\\s+(\\S+)$").find(text.trim())
        when {
            call != null -> {
                val (ext, display, number, rest) = call.destructured
                // A word ending in ':' starts a header; the words after it are its value.
                val headers = mutableListOf<String>()
                for (word in rest.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
                    if (Regex("^[A-Za-z][\\w-]*:$").matches(word) || headers.isEmpty()) headers += word
                    else headers[headers.lastIndex] = "${headers.last()} $word"
                }
                invite(Leg(null, "outside", number), ext, "\"$display\" <sip:$number@127.0.0.1>", headers)
            }
            bye != null -> outside[bye.groupValues[1]]?.let { end(it, it.caller) } ?: log("no outside call to ${bye.groupValues[1]}")
            text.isNotBlank() -> log("commands: call <ext> \"<name>\" <number> [Header: value]... | bye <ext>")
        }
    }
}

fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 5073
    val accounts = args.filter { ':' in it }.associate { it.substringBefore(':') to it.substringAfter(':') }
    val pbx = Pbx(accounts, port).start()
    while (true) pbx.command(readLine() ?: break)
    // With standard input closed the PBX keeps serving until it is stopped.
    Thread.currentThread().join()
}
