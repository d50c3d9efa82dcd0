package ca.ls3.softphone.core

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Advanced mode: what the work VPN gives a device beyond its own apps.
 *
 *  - A small local proxy on a loopback port: it opens the sites on the list
 *    through the Bridge's door on 127.0.0.1:socksPort and sends everything
 *    else out the normal way. The system proxy is pointed at its PAC.
 *  - The whole device: a VPN plan (key, endpoint, routes) handed to the
 *    program, which takes it or gives it back.
 */
object AdvancedNet {

    data class Settings(
        val proxy: Boolean = false,
        val port: Int = 18080,
        val whole: Boolean = false,
        val list: List<String> = emptyList(),
    )

    @Volatile var settings: Settings = load(); private set
    @Volatile var status = ""; private set

    /** Whether the profile allows this mode at all; set by [profile]. */
    @Volatile var allowed = savedAllowed(); private set

    /** Subnets kept off the tunnel; set by [profile]. */
    @Volatile var direct = savedDirect(); private set

    /** Take (config) or give back (null) the whole device. Installed by the
     *  program. Returns an error word, or null. */
    var wholeDevice: ((WholeConfig?) -> String?)? = null

    /** Set or clear this device's system-wide HTTP proxy (pass a PAC address,
     *  or null to give it back). Returns an error word, or null. Installed by
     *  the program. */
    var systemProxy: ((String?) -> String?)? = null
    private var systemSet: String? = null            // the PAC we put there, so quitting knows to clear it
    @Volatile private var restoreRefused = false     // giving the system proxy back was refused: don't ask again

    /** Posts a whole-device enrollment to the portal and returns its answer. */
    @Volatile var enrollPost: ((JsonObject) -> JsonObject)? = null

    /** The loopback relay the running whole-device plan is sending through;
     *  it has to be closed whenever the plan lets go. */
    private var wholeRelay: WssRelay? = null

    /** What we handed the system last, so the same plan is not handed over again. */
    private var lastPlan: List<Any?>? = null

    /** Whole-device losses in a row (see wholeLost); cleared by wholeOk. */
    private var losses = 0

    /** What the program needs to bring up the whole-device tunnel. */
    data class WholeConfig(
        val privateKey: String,
        val address: String,
        val mtu: Int,
        val serverKey: String,
        val endpoint: String,
        val allowed: List<String>,
        val allowed6: List<String>,
        /** The list is empty: everything goes over the tunnel. */
        val everything: Boolean,
    )

    /** True while a retry thread is out, so only one runs at a time. */
    @Volatile private var retrying = false

    /** Apply the saved settings once, off the caller's thread. */
    fun start() {
        // The first apply is soft, so a plan held from before is not handed over again while the
        // tunnel comes up.
        Thread({ runCatching { apply(true) } }, "bridge-advanced-net").apply { isDaemon = true }.start()
    }

    /** The whole-device tunnel was lost: drop it and try again in ten minutes. */
    fun wholeLost(why: String) {
        synchronized(this) {
            runCatching { wholeDevice?.invoke(null) }
            wholeRelay?.stop()
            wholeRelay = null
            lastPlan = null
            losses++
            if (losses >= 3) {
                // With the key file gone, the next apply enrolls a new key and names the old
                // address as the one it replaces.
                wholeFile().delete()    // the old address is kept in vpn-whole-old.txt (see wholeKey)
                losses = 0
            }
            status = "Whole device paused: $why. Trying again in 10 minutes."
        }
        retryLater()
    }
    private fun retryLater() {
        if (retrying) return; retrying = true
        Thread({
            do {
                Thread.sleep(600_000)
                // Stop once the mode is off or another path has brought a plan up. Otherwise keep
                // trying every ten minutes until a plan is held.
                if (!allowed || !settings.whole || lastPlan != null) break
                runCatching { apply() }
            } while (lastPlan == null)
            retrying = false
        }, "bridge-advanced-net").apply { isDaemon = true }.start()
    }
    /**
     * Apply now: close, open or hand the system whatever this mode wants.
     * [soft]: keep a held whole-device plan while the tunnel is down or still
     * on the same path.
     */
    @Synchronized
    fun apply(soft: Boolean = false): String? {
        val s = settings
        val notes = mutableListOf<String>()
        var err: String? = null

        // The listener is closed when the mode is off, or when it is on a different port than the
        // settings ask for. Closing it ends its accept loop.
        if (!(allowed && s.proxy && server?.localPort == s.port)) { runCatching { server?.close() }; server = null }
        if (allowed && s.proxy && server == null)
            runCatching { listen(s.port) }.onFailure {
                val word = "Port ${s.port} is in use by another program. Pick another port."
                err = err ?: word; notes += word
            }
        if (server != null) notes += (if (s.list.isEmpty()) "On: everything" else "On: only the list") +
                                    (if (VpnTunnel.socksPort() == 0) " (the Bridge is connecting: sites go straight out meanwhile)" else "")

        // Point the system proxy at our PAC while the proxy runs, and give it
        // back when it stops.
        systemProxy?.let { set ->
            val pac = if (server != null) "http://127.0.0.1:${s.port}/bridge.pac" else null
            // A PAC is only set again when it changes, and only a PAC this run set is cleared.
            // A refused clear is not asked again, so the user is not asked over and over.
            if (pac != systemSet && (pac != null || !restoreRefused)) {
                set(pac).also { error -> if (error == null) systemSet = pac
                                             else { if (pac == null) restoreRefused = true; err = err ?: error; notes += error } }
            }
        }

        val take = wholeDevice
        if (take != null) {
            val active = allowed && s.whole
            val why: String? =
                if (!active) {
                    if (lastPlan != null || wholeRelay != null) {
                        wholeRelay?.stop(); wholeRelay = null; lastPlan = null
                    }
                    take(null)
                }
                else if (soft && lastPlan != null && VpnTunnel.state != "on") null
                else if (soft && lastPlan != null
                         && lastPlan!![2] == (VpnTunnel.server.endsWith(" · 443"))) null
                else runCatching { wholeOn(s, take) }
                    .getOrElse { it.message ?: "Whole device could not start" }
            if (why != null) { err = err ?: why; notes += why }
            else if (active) notes += "Whole device on" +
                (if (s.list.isEmpty()) " (everything)" else " (only the list)")
        }
        status = notes.joinToString(" · ")
        return err
    }

    /** Wait out a fresh boot's tunnel, enroll the key once, skip a plan that
     *  is already the one held. */
    private fun wholeOn(s: Settings, take: (WholeConfig) -> String?): String? {
        val until = System.currentTimeMillis() + 75_000
        // The tunnel gets up to 75 s, checked every 500 ms, to come on after boot. This runs
        // inside the synchronized apply, so other applies and the whole-device calls wait behind
        // it.
        while (VpnTunnel.state != "on" && settings.whole && System.currentTimeMillis() < until) Thread.sleep(500)
        if (!allowed || !settings.whole) return null     // turned off while we waited
        val j = wholeKey()
        val servers = j["servers"]!!.jsonArray.map { it.jsonObject }
        // The entry the tunnel is on, else the first one.
        val srv = servers.firstOrNull { VpnTunnel.server.startsWith(it["name"]?.jsonPrimitive?.content ?: "-") }
                  ?: servers.first()
        val over443 = VpnTunnel.server.endsWith(" · 443")
        val everything = s.list.isEmpty()        // an empty list means everything
        val include = if (everything) listOf("0.0.0.0/0")
            else s.list.flatMap { addressesOf(it) }
        if (include.isEmpty()) return "None of the names on the list could be looked up"
        val v6 = if (everything) listOf("::/0") else s.list.flatMap { addresses6Of(it) }
        // The plan is the key, the server, the path, the routes and the
        // directly-routed exceptions; an unchanged plan is skipped, since
        // apply() runs often.
        val plan = listOf(j["privateKey"]!!.jsonPrimitive.content, srv["key"]!!.jsonPrimitive.content,
                          over443, include.sorted(), v6.sorted(), direct)
        // Lists compare element by element, so the same key, server, path, routes and direct
        // subnets count as the same plan.
        if (plan == lastPlan) return null               // the held plan still is the plan
        wholeRelay?.stop(); wholeRelay = null
        // Over 443 the tunnel is pointed at a local relay. It is kept in wholeRelay so that
        // dropping the plan stops it.
        val endpoint = if (over443) VpnTunnel.relayFor(srv).also { wholeRelay = it }.let { "127.0.0.1:${it.port}" }
                                    else VpnTunnel.endpointOf(srv)
        return take(WholeConfig(
            privateKey = j["privateKey"]!!.jsonPrimitive.content,
            address = j["address"]!!.jsonPrimitive.content,
            mtu = j["mtu"]?.jsonPrimitive?.int ?: 1280,
            serverKey = srv["key"]!!.jsonPrimitive.content,
            endpoint = endpoint,
            allowed = subtract(include, direct),
            allowed6 = v6,
            everything = everything,
        )).also { error -> lastPlan = if (error == null) plan else null }
    }

    /** This device's whole-device key, read from the file or enrolled now. */
    private fun wholeKey(): JsonObject {
        // A readable key file wins. Enrollment runs only when it is missing or unreadable.
        runCatching { Json.parseToJsonElement(wholeFile().readText()).jsonObject }.getOrNull()?.let { return it }
        val post = enrollPost ?: throw java.io.IOException("Sign in first")
        val (priv, pub) = VpnTunnel.keypair()
        // The address of the key this one replaces, if any.
        val old = runCatching { File(VpnTunnel.home, "vpn-whole-old.txt").readText().trim() }.getOrDefault("")
        val j = post(JsonObject(mapOf(
                    "pubkey" to JsonPrimitive(pub),
                    "label" to JsonPrimitive("${VpnTunnel.deviceLabel()} · whole device".take(80)),
                    "replaces" to JsonPrimitive(old))))["vpn"]
                    as? JsonObject ?: throw java.io.IOException("The portal did not give this device a key")
        val whole = JsonObject(j + ("privateKey" to JsonPrimitive(priv)))
        wholeFile().parentFile!!.mkdirs()
        wholeFile().writeText(whole.toString())
        // The key file holds the private key, so it is made owner-only where POSIX permissions
        // exist. Elsewhere this step fails quietly.
        runCatching { java.nio.file.Files.setPosixFilePermissions(wholeFile().toPath(),
                                                                  java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")) }
        // This address is what the next enrollment sends as "replaces".
        runCatching { File(VpnTunnel.home, "vpn-whole-old.txt").writeText(whole["address"]!!.jsonPrimitive.content) }
        return whole
    }
    private fun wholeFile() = File(VpnTunnel.home, "vpn-whole.json")

    /** [nets] (CIDRs) with [minus] taken out of them, as CIDRs. */
    internal fun subtract(nets: List<String>, minus: List<String>): List<String> {
        // IPv4 only: the address is folded into the low 32 bits of a Long, and a missing prefix
        // counts as /32.
        fun parse(c: String): Pair<Long, Int> {
            val parts = c.split("/")
            val ip = parts[0]; val bits = parts.getOrNull(1)?.toInt() ?: 32
            val b = java.net.InetAddress.getByName(ip).address
            val v = b.fold(0L) { acc, x -> (acc shl 8) or (x.toLong() and 0xff) }
            val mask = if (bits == 0) 0L else (0xffffffffL shl (32 - bits)) and 0xffffffffL
            return (v and mask) to bits
        }
        fun covers(a: Pair<Long, Int>, b: Pair<Long, Int>) =    // does a contain all of b
            a.second <= b.second && (b.first and (if (a.second == 0) 0L
                else (0xffffffffL shl (32 - a.second)) and 0xffffffffL)) == a.first
        fun walk(cut: List<Pair<Long, Int>>, out: MutableList<Pair<Long, Int>>, n: Pair<Long, Int>) {
            if (cut.any { covers(it, n) }) return                  // all of it taken: nothing left
            if (cut.none { covers(n, it) }) { out.add(n); return } // untouched: kept whole
            val half = 1L shl (31 - n.second)                      // n holds a cut one: its halves
            walk(cut, out, n.first to n.second + 1)
            walk(cut, out, (n.first or half) to n.second + 1)
        }
        val cut = minus.map(::parse)
        val out = mutableListOf<Pair<Long, Int>>()
        nets.map(::parse).forEach { walk(cut, out, it) }
        return out.map { (v, bits) -> "${(v shr 24) and 255}.${(v shr 16) and 255}.${(v shr 8) and 255}.${v and 255}/$bits" }
    }

    /**
     * The system proxy is only cleared if this run set it.
     */
    fun quitting() { runCatching { if (systemSet != null) { systemProxy?.invoke(null); systemSet = null } } }

    /** Set from the profile: whether this mode is allowed and which subnets
     *  stay off the tunnel. */
    fun profile(allow: Boolean, net: List<String>, signedIn: Boolean = true) {
        // When signed out the whole-device key is deleted, so signing in again enrolls a fresh
        // one.
        if (!signedIn && wholeFile().exists()) { wholeFile().delete(); lastPlan = null }   // signed out: the whole-device key goes
        // Allowed with an empty list keeps the subnets we already have.
        val keep =
            if (allow && net.isEmpty()) direct
            else net
        if (allow == allowed && keep == direct) return
        allowed = allow
        direct = keep
        save(settings)
        Thread({ runCatching { apply() } }, "bridge-advanced-net").apply { isDaemon = true }.start()
    }


    private fun file() = File(VpnTunnel.home, "advanced-net.json")

    private fun load(): Settings = json()?.let {
        Settings(
            proxy = it["proxy"]?.jsonPrimitive?.boolean ?: false,
            port = it["port"]?.jsonPrimitive?.int ?: 18080,
            whole = it["whole"]?.jsonPrimitive?.boolean ?: false,
            list = it["list"]?.jsonArray?.map { e -> e.jsonPrimitive.content } ?: emptyList())
    } ?: Settings()

    private fun savedAllowed() = json()?.get("allowed")?.jsonPrimitive?.boolean ?: false
    private fun savedDirect() = json()?.get("direct")?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
    private fun json() = runCatching { Json.parseToJsonElement(file().readText()).jsonObject }.getOrNull()

    private fun save(s: Settings) = runCatching {
        file().parentFile!!.mkdirs()
        file().writeText(JsonObject(mapOf(
            "proxy" to JsonPrimitive(s.proxy),
            "port" to JsonPrimitive(s.port),
            "whole" to JsonPrimitive(s.whole),
            "list" to JsonArray(s.list.map { JsonPrimitive(it) }),
            "allowed" to JsonPrimitive(allowed),
            "direct" to JsonArray(direct.map { JsonPrimitive(it) }))).toString())
    }

    /** Validate, save, apply. Returns an error word, or null on success. */
    fun update(s: Settings): String? {
        // Ports below 1025 are clamped up to 1025, so the proxy only asks for an unprivileged
        // port.
        val port = s.port.coerceIn(1025, 65535)
        val list = s.list.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()
        val clean = s.copy(port = port, list = list)
        // Validation comes after cleaning but before saving, so a bad entry leaves the saved
        // settings as they were.
        list.firstOrNull { !valid(it) }?.let {
            return "\"$it\" is not a site or an address. Use a name (example.com, *.example.com) " +
                   "or an address (203.0.113.5, 203.0.113.0/24)."
        }
        settings = clean
        save(clean)
        // Another "restore" of the system proxy may be asked for after a user change.
        losses = 0; restoreRefused = false        // something asked again: start over
        status = "Applying…"
        // Off the caller's thread: an apply may wait out the tunnel.
        Thread({ runCatching { apply() }.onFailure { status = it.message ?: "Could not apply" } },
               "bridge-advanced-net").apply { isDaemon = true }.start()
        return null
    }

    /** The VPN request was refused: whole-device goes off, as a setting. */
    fun wholeRefused() {
        settings = settings.copy(whole = false); save(settings)
        refusedOff()
    }

    @Synchronized
    private fun refusedOff() {
        runCatching { wholeDevice?.invoke(null) }
        wholeRelay?.stop(); wholeRelay = null; lastPlan = null
        status = "Whole device is off: the VPN request was not allowed"
    }

    /** The whole-device tunnel stopped: drop the plan, without a retry. */
    @Synchronized
    fun wholeStopped(why: String) {
        wholeRelay?.stop(); wholeRelay = null
        lastPlan = null
        status = "Whole device stopped: $why"
    }

    fun wholeOk() { losses = 0 }

    /** Give the whole device back and drop the plan. */
    @Synchronized
    fun wholeForget() {
        runCatching { wholeDevice?.invoke(null) }
        wholeRelay?.stop(); wholeRelay = null
        lastPlan = null
    }

    private fun valid(e: String): Boolean {
        // Anything made only of digits, dots and slashes has to be a full IPv4 address or a CIDR.
        // "1.2.3" fails, and so does any octet above 255, which the regex alone would let through.
        if (e.all { it.isDigit() || it == '.' || it == '/' }) return cidr.matches(e) &&
            e.substringBefore('/').split('.').all { it.toInt() <= 255 } &&
            e.substringAfter('/', "32").toInt() in 0..32
        // A domain: at least one dot.
        return name.matches(e)
    }
    private val cidr = Regex("""^\d{1,3}(\.\d{1,3}){3}(/\d{1,2})?$""")
    private val name = Regex("""^(\*\.)?[a-z0-9]([a-z0-9-]*[a-z0-9])?(\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$""")

    // ---- the decision --------------------------------------------------

    /** Whether [host] is on the list; an empty list holds everything. */
    private fun listed(host: String, addr: java.net.InetAddress?) =
        host.lowercase().trimEnd('.').let { h -> settings.list.isEmpty() ||
        settings.list.any { e ->
            if (e.startsWith("*.")) h == e.drop(2) || h.endsWith(e.drop(1))
            else if (cidr.matches(e)) addr != null && inNet(addr, e)
            else h == e
        } }

    /** Whether [a] is in one of the directly-routed subnets. */
    private fun isDirect(a: java.net.InetAddress?) = a != null && direct.any { inNet(a, it) }

    private fun inNet(a: java.net.InetAddress, net: String): Boolean {
        val parts = net.split("/")
        val ip = parts[0]; val bits = parts.getOrNull(1)?.toInt() ?: 32
        val n = runCatching { java.net.InetAddress.getByName(ip).address }.getOrNull() ?: return false
        val b = a.address
        // An IPv4 address never matches an IPv6 net or the other way round.
        if (b.size != n.size) return false
        for (i in b.indices) {
            // This is a per-byte mask. For /20 the third byte gets 255 shl 4, which is 0xF0. Once
            // the prefix is used up the rest of the bytes do not matter, so the match is true.
            val m = if (bits - i * 8 >= 8) 255 else if (bits - i * 8 <= 0) return true
                    else (255 shl (8 - (bits - i * 8))) and 255
            if ((b[i].toInt() and m) != (n[i].toInt() and m)) return false
        }
        return true
    }

    // ---- the proxy -----------------------------------------------------


    /** The IPv6 addresses a name looks up to; a bare address has none. */
    private fun addresses6Of(e: String): List<String> {
        if (cidr.matches(e)) return emptyList()
        return runCatching {
            java.net.InetAddress.getAllByName(e.removePrefix("*."))
                .filter { it.address.size == 16 }
                .map { it.hostAddress.substringBefore('%') + "/128" }
        }.getOrDefault(emptyList())
    }

    /** A bare address is its own carve; a domain's are what it looks up to. */
    private fun addressesOf(e: String): List<String> {
        if (cidr.matches(e)) return listOf(if ('/' in e) e else "$e/32")
        return runCatching {
            java.net.InetAddress.getAllByName(e.removePrefix("*."))
                .filter { it.address.size == 4 }     // the carve only walks 32 bits
                .map { it.hostAddress + "/32" }
        }.getOrDefault(emptyList())
    }

    private var server: java.net.ServerSocket? = null

    private fun listen(port: Int) {
        // Loopback only: the plaintext proxy never meets the LAN.
        val ss = java.net.ServerSocket(port, 50, java.net.InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
        server = ss
        Thread({
            while (!ss.isClosed) {
                // accept() fails once the socket is closed, and that ends this thread.
                val c = runCatching { ss.accept() }.getOrNull() ?: break
                Thread({ runCatching { serve(c) }; runCatching { c.close() } }, "bridge-proxy")
                    .apply { isDaemon = true }.start()
            }
        }, "bridge-proxy-listen").apply { isDaemon = true }.start()
    }

    private fun serve(c: java.net.Socket) {
        c.soTimeout = 30_000
        val inp = java.io.DataInputStream(c.getInputStream())
        val out = c.getOutputStream()
        val first = inp.readUnsignedByte()
        // A first byte of 5 is a SOCKS5 greeting. Anything else is taken as the first character of
        // an HTTP request line.
        if (first == 5) socks(inp, out, c) else http(first, inp, out, c)
    }

    private fun socks(inp: java.io.DataInputStream, out: java.io.OutputStream, c: java.net.Socket) {
        // The offered methods are read and dropped. The reply always picks "no authentication".
        val n = inp.readUnsignedByte(); repeat(n) { inp.readUnsignedByte() }
        out.write(byteArrayOf(5, 0)); out.flush()
        if (inp.readUnsignedByte() != 5) return
        val cmd = inp.readUnsignedByte(); inp.readUnsignedByte()
        val host = when (inp.readUnsignedByte()) {
            1 -> java.net.InetAddress.getByAddress(ByteArray(4).also(inp::readFully)).hostAddress
            3 -> {
                val len = inp.readUnsignedByte()
                ByteArray(len).also(inp::readFully).toString(Charsets.US_ASCII)
            }
            4 -> java.net.InetAddress.getByAddress(ByteArray(16).also(inp::readFully)).hostAddress
            else -> return
        }
        val port = inp.readUnsignedShort()
        // Only CONNECT (1) is served. Others get reply 7, command not supported, with an all-zero
        // IPv4 bound address.
        if (cmd != 1) { out.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0)); out.flush(); return }
        val r = runCatching { connect(host, port) }.getOrElse {
            println("proxy: $host:$port: ${it.message}")
            // Reply 5 is "connection refused".
            out.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0)); out.flush(); return
        }
        out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0)); out.flush()
        pipe(c, r, inp)
    }

    private fun http(first: Int, inp: java.io.DataInputStream, out: java.io.OutputStream, c: java.net.Socket) {
        val head = StringBuilder().append(first.toChar())
        // The head is read one byte at a time so that no body bytes are taken from the stream
        // before pipe() runs. Heads over 16384 bytes are dropped.
        while (!head.endsWith("\r\n\r\n")) { if (head.length > 16384) return; head.append(inp.readUnsignedByte().toChar()) }
        val line = head.lineSequence().first().split(' ')
        if (line.size < 3) return
        // The PAC the system proxy points at.
        if (line[0] == "GET" && line[1].startsWith("/bridge.pac")) {
            val body = pac().toByteArray()
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-ns-proxy-autoconfig\r\n" +
                       "Cache-Control: no-cache\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray())
            out.write(body); out.flush(); return
        }
        if (line[0] == "CONNECT") {
            // Splitting at the last colon keeps a bracketed IPv6 literal whole. A missing port
            // means 443.
            val host = line[1].substringBeforeLast(':')
            val port = line[1].substringAfterLast(':').toIntOrNull() ?: 443
            val s = runCatching { connect(host.removePrefix("[").removeSuffix("]"), port) }.getOrElse {
                out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray()); out.flush(); return
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); out.flush()
            pipe(c, s, inp)
        } else {
            val uri = runCatching { java.net.URI(line[1]) }.getOrNull() ?: return
            val host = uri.host ?: return
            val s = runCatching { connect(host, if (uri.port > 0) uri.port else 80) }.getOrElse {
                out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray()); out.flush(); return
            }
            val lines = head.toString().trimEnd().split("\r\n")
            // Keep-alive headers are replaced with "Connection: close", so each connection carries
            // one request to the one host it was opened for.
            val rewritten = (listOf(lines[0]) + lines.drop(1)
                .filterNot { it.startsWith("connection:", true) || it.startsWith("proxy-connection:", true) || it.startsWith("keep-alive:", true) }
                + "Connection: close").joinToString("\r\n") + "\r\n\r\n"
            // Each byte was read as one char, so ISO-8859-1 writes back exactly the bytes that
            // came in.
            s.getOutputStream().apply { write(rewritten.toByteArray(Charsets.ISO_8859_1)); flush() }
            pipe(c, s, inp)
        }
    }

    /** The proxy's PAC: plain, local and private addresses go DIRECT,
     *  everything else through us. */
    private fun pac(): String {
        // If the proxy cannot be reached, the PAC lets the system fall back to going DIRECT.
        val p = "PROXY 127.0.0.1:${settings.port}; DIRECT"
        return buildString {
            append("function FindProxyForURL(url, host) {\n")
            append("  if (isPlainHostName(host) || host == \"localhost\" || dnsDomainIs(host, \".local\")) return \"DIRECT\";\n")
            // The private, loopback and link-local ranges are only checked for dotted IPv4 hosts.
            // Names go to the proxy, and connect() decides there.
            append("  if (/^\\d+\\.\\d+\\.\\d+\\.\\d+$/.test(host) && (isInNet(host, \"10.0.0.0\", \"255.0.0.0\") || isInNet(host, \"172.16.0.0\", \"255.240.0.0\") ||\n")
            append("      isInNet(host, \"192.168.0.0\", \"255.255.0.0\") || isInNet(host, \"127.0.0.0\", \"255.0.0.0\") || isInNet(host, \"169.254.0.0\", \"255.255.0.0\")))\n")
            append("    return \"DIRECT\";\n")
            append("  return \"").append(p).append("\";\n")
            append("}\n")
        }
    }

    private fun connect(host: String, port: Int): java.net.Socket {
        // Listed, non-local and not directly-routed destinations go through
        // the Bridge's door; everything else, or a failed door, goes straight out.
        val all = runCatching { java.net.InetAddress.getAllByName(host).toList() }.getOrDefault(emptyList())
        // The first looked-up address alone decides locality, the list match and the direct check.
        val addr = all.firstOrNull() ?: throw java.io.IOException("$host: no such name")
        val local = addr.isSiteLocalAddress || addr.isLinkLocalAddress
                    || addr.isLoopbackAddress || addr.isAnyLocalAddress
        val door = VpnTunnel.socksPort()
        if (door > 0 && !local && listed(host, addr) && !isDirect(addr)) {
            // The name is looked up here and the door is handed the address, not the name.
            val s = java.net.Socket(java.net.Proxy(java.net.Proxy.Type.SOCKS, java.net.InetSocketAddress("127.0.0.1", door)))
            try { s.connect(java.net.InetSocketAddress(addr, port), 15_000); return s }
            catch (e: java.io.IOException) { runCatching { s.close() } }
        }
        var last: java.io.IOException? = null
        // Each address gets 10 s, and the last error is the one thrown.
        all.sortedWith(Ipv4FirstComparator()).forEach { a ->
            val s = java.net.Socket(java.net.Proxy.NO_PROXY)
            try { s.connect(java.net.InetSocketAddress(a, port), 10_000); return s }
            catch (e: java.io.IOException) { last = e; runCatching { s.close() } }
        }
        throw last ?: java.io.IOException("$host: could not connect")
    }

    private fun pipe(a: java.net.Socket, b: java.net.Socket, aIn: java.io.InputStream) {
        // This clears the 30 s read timeout from serve, so idle tunnels stay open.
        a.soTimeout = 0; b.soTimeout = 0
        // Each direction shuts down the other side's output when its source ends, so half-closes
        // pass through.
        val t = Thread({ runCatching { copy(b.getInputStream(), a.getOutputStream()) }; runCatching { a.shutdownOutput() } }, "bridge-proxy-in")
            .apply { isDaemon = true }
        t.start()
        runCatching { copy(aIn, b.getOutputStream()) }; runCatching { b.shutdownOutput() }
        // The reply direction gets up to ten more minutes after the request side ends. The client
        // socket is closed by serve().
        t.join(600_000)
        runCatching { b.close() }
    }

    private fun copy(i: java.io.InputStream, o: java.io.OutputStream) {
        val buf = ByteArray(16384)
        while (true) { val n = i.read(buf); if (n < 0) return; o.write(buf, 0, n); o.flush() }
    }
}
