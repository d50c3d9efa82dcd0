/*
 * Keeps a WireGuard tunnel up to the PBX network and exposes a loopback SOCKS port and a loopback
 * SIP port through it. The tunnel runs either in-process through BridgeTunJni or as an external
 * wireproxy helper process. A daemon thread in runLoop reads vpn.json, steps through each server
 * over UDP or a 443 relay, starts one with launch and probes it with healthy; on failure it kills
 * the tunnel, marks state "failed" and sends a throttled report. setupCode, signedIn and enroll
 * write key and config files under home, then call restart or start to wake or create that loop,
 * while forget and stop tear it down. Shared state sits in volatile fields, and kill, stop and
 * launch synchronize on the object.
 */
package ca.ls3.softphone.core

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A singleton, so every caller shares one tunnel, one loop thread and one set of files.
 */
object VpnTunnel {
    /**
     * Every file used here lives under this directory: vpn.json, vpn-setup.json and the vpn
     * subdirectory holding conf, log, pid and route.txt.
     */
    var home: File = File(System.getProperty("user.home"), ".ls3softphone")

    /**
     * A null result with inProcess false makes each runLoop pass fail with the missing-helper
     * message.
     */
    var locateBinary: () -> File? = { desktopBinary() }

    /**
     * Must return (private, public) in that order, base64-encoded, because setupCode and enroll
     * destructure it as (priv, pub).
     */
    var keypair: () -> Pair<String, String> = { javaKeypair() }

    /**
     * Gives, for example, "Mac · host" from the host name up to its first dot; it is used only for
     * the device field of report, which catches its failures.
     */
    var deviceLabel: () -> String = {
        val os = if (System.getProperty("os.name").lowercase().contains("mac")) "Mac" else System.getProperty("os.name")
        os + " · " + runCatching { InetAddress.getLocalHost().hostName.substringBefore(".") }.getOrDefault("")
    }

    /**
     * Takes the values "off", "starting", "on" and "failed"; socksPort and waitOn act only on
     * "on".
     */
    @Volatile var state: String = "off"
        private set

    /**
     * The current server's name, plus " · 443" when it is reached through the relay; runLoop
     * compares it to the previous name to decide on SipRoute.moved.
     */
    @Volatile var server: String = ""
        private set

    /**
     * The loopback SOCKS port picked in launch; 0 means none yet, and healthy then returns null.
     */
    @Volatile internal var port = 0

    /**
     * The loopback port forwarded to PBX_SIP; runLoop points SipRoute at it after each launch.
     */
    @Volatile private var sipPort = 0

    /** The PBX behind the tunnel; the system property vpn.pbxSip points it elsewhere. */
    private val PBX_SIP: String get() = System.getProperty("vpn.pbxSip") ?: "203.0.113.10:5073"

    /**
     * Pairs of (network address bytes, prefix length) parsed from "addr/len" strings in vpn.json;
     * set by loadRoutes and launch and emptied by forget.
     */
    @Volatile private var routes: List<Pair<ByteArray, Int>> = emptyList()

    /**
     * The helper process in helper mode; it is read and replaced only inside synchronized kill and
     * launch.
     */
    private var proc: Process? = null

    /**
     * When true, launch gets a null binary and starts the tunnel through BridgeTunJni instead of
     * spawning wireproxy.
     */
    @Volatile var inProcess = false

    /**
     * When set and no helper is found, runLoop reports this text as the reason the library did not
     * load, instead of the missing-helper message.
     */
    @Volatile var inProcessError: String? = null

    /**
     * True only after BridgeTunJni.start returned null; running reads it in in-process mode, and
     * kill stops the library only when it is set.
     */
    @Volatile private var libUp = false

    /**
     * A fixed loopback port: start points SipRoute at it before any tunnel exists, and launch
     * tries to bind it before falling back to any free port.
     */
    private const val SIP_DOOR = 47073

    /**
     * The 443 relay of the current launch, if any; kill stops it and clears it.
     */
    @Volatile private var relay: WssRelay? = null

    /**
     * Passed as the path argument to every WssRelay this object creates.
     */
    private const val WSS_PATH = "4d3c94983b2f3c91aa43d97cdf837bb0"

    /**
     * Looked up by the endpoint's host in wssHost; two of the entries lead to the same relay host.
     */
    private val WSS_HOSTS = mapOf(
        "203.0.113.11" to "vpn1.corp.example",
        "203.0.113.12" to "vpn2.corp.example",
        "203.0.113.13" to "vpn2.corp.example",
    )

    /**
     * Maps a host to (routed or not, time of lookup in ms); routed trusts an entry for five
     * minutes, and restart and forget clear the map.
     */
    private val resolved = java.util.concurrent.ConcurrentHashMap<String, Pair<Boolean, Long>>()

    /**
     * These hosts count as routed without any DNS lookup; routed compares them lowercased.
     */
    private val OUR_HOSTS = setOf("support.corp.example", "pbx.corp.example", "pbx2.corp.example")

    /**
     * Holds the last send time for each report kind, which limits report to one send per kind per
     * hour.
     */
    private val reported = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * restart releases a permit here; runLoop's timed wait then returns early and resets attempt
     * to 0. Permits add up, so several restarts cut short several waits.
     */
    private val wake = java.util.concurrent.Semaphore(0)

    /**
     * Set and cleared only under synchronized(this), so start and restart never run a second loop
     * thread.
     */
    @Volatile private var looping = false

    /**
     * Its presence is the on switch: start does nothing without it, and runLoop stops once it is
     * gone.
     */
    val configFile: File get() = File(home, "vpn.json")

    /**
     * In helper mode a null proc counts as not running.
     */
    private val running get() = if (inProcess) libUp else proc?.isAlive == true

    /**
     * Holds either "443 <millis>" or "udp".
     */
    private val routeFile get() = File(home, "vpn/route.txt")

    fun installSelector() {
        // Passes the previous default to InstalledSelector and replaces the JVM-wide default
        // selector with it.
        java.net.ProxySelector.setDefault(InstalledSelector(java.net.ProxySelector.getDefault()))
    }

    internal fun routed(host: String): Boolean {
        if (host.lowercase() in OUR_HOSTS) return true
        val now = System.currentTimeMillis()
        resolved[host]?.let { (hit, at) -> if (now - at < 300_000) return hit }
        if (routes.isEmpty()) loadRoutes()
        val rs = routes
        if (rs.isEmpty()) return false
        val addrs = runCatching { java.net.InetAddress.getAllByName(host) }.getOrNull() ?: return false
        val hit = addrs.any { a -> rs.any { (net, p) -> inRoute(a.address, net, p) } }
        resolved[host] = hit to now
        return hit
    }

    private fun loadRoutes() {
        runCatching {
            // routes is assigned only after every entry parses, so a missing file, key or bad
            // entry leaves the old list unchanged.
            routes = Json.parseToJsonElement(configFile.readText()).jsonObject["routes"]!!.jsonArray
                .map { it.jsonPrimitive.content.split("/").let { p -> InetAddress.getByName(p[0]).address to p[1].toInt() } }
        }
    }

    // Compares the first p bits of the address with the network prefix.
    private fun inRoute(a: ByteArray, net: ByteArray, p: Int): Boolean {
        if (a.size != net.size) return false
        for (i in a.indices) {
            // For p=20: at i=2, bits=4 and the mask is 0xF0 (0xFF0 cut to 8 bits). At i=3,
            // bits=-4, so the match is already proven. p=0 returns true at once.
            val bits = p - i * 8
            if (bits <= 0) return true
            val mask = if (bits >= 8) 0xFF else (0xFF shl (8 - bits)) and 0xFF
            if ((a[i].toInt() and mask) != (net[i].toInt() and mask)) return false
        }
        // Reached when p covers every byte, so the whole address had to match.
        return true
    }

    fun start() {
        // Each call adds another hook that calls stop when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
        if (!configFile.isFile) return
        // SIP is sent to the fixed port even before launch has chosen sipPort.
        SipRoute.set("sip:127.0.0.1:$SIP_DOOR;transport=tls;lr")
        // The check and set happen under the lock, so concurrent start calls create at most one
        // loop thread.
        synchronized(this) {
            if (looping) return
            looping = true
        }
        Thread({ runLoop() }, "bridge-vpn").apply {
            isDaemon = true
            start()
        }
    }

    @Synchronized
    fun stop() {
        SipRoute.set(null)
        kill()
        state = "off"
    }

    @Synchronized
    private fun kill() {
        if (libUp) {
            runCatching { BridgeTunJni.stop() }
            libUp = false
        }
        relay?.stop()
        relay = null
        proc?.let {
            it.destroy()
            if (!it.waitFor(2, TimeUnit.SECONDS)) it.destroyForcibly()
        }
        proc = null
        pidFile.delete()
    }

    private val pidFile get() = File(home, "vpn/wireproxy.pid")

    /**
     * Stops a helper left by an earlier run, but only if its command ends in wireproxy, so a
     * reused pid belonging to some other program is not killed.
     */
    private fun killLeftover() {
        val pid = runCatching { pidFile.readText().trim().toLong() }.getOrNull() ?: return
        runCatching {
            ProcessHandle.of(pid).filter {
                it.info().command().orElse("").let { c -> c.endsWith("wireproxy") || c.endsWith("wireproxy.exe") }
            }.ifPresent {
                it.destroy()
                runCatching { it.onExit().get(2, TimeUnit.SECONDS) }
                if (it.isAlive) it.destroyForcibly()
            }
        }.onFailure {
            // Falls back to the kill command when ProcessHandle throws.
            runCatching { ProcessBuilder("kill", pid.toString()).start().waitFor() }
        }
        pidFile.delete()
    }

    private fun runLoop() {
        killLeftover()
        var attempt = 0
        // route.txt remembers for a day that only the 443 relay worked.
        var prefer443 = runCatching {
            val (m, at) = routeFile.readText().trim().split(" ")
            m == "443" && System.currentTimeMillis() - (at.toLongOrNull() ?: 0) < 86_400_000L
        }.getOrDefault(false)
        // Each pass does at most one launch; deleting vpn.json ends the loop after the current
        // wait.
        while (configFile.isFile) {
            runCatching {
                val binary = if (inProcess) null else binary()
                if (!inProcess && binary == null)
                    throw java.io.IOException(
                        inProcessError?.let { "the VPN library did not load: $it" }
                            ?: "the wireproxy helper is missing (it may have been removed)"
                    )
                val cfg = Json.parseToJsonElement(configFile.readText()).jsonObject
                val servers = cfg["servers"]!!.jsonArray.map { it.jsonObject }
                if (servers.isEmpty()) error("no servers")
                // For servers A and B with prefer443 false, ways is
                // [(A,udp),(B,udp),(A,443),(B,443)]; attempt 0 to 3 pick them in turn, and attempt
                // 4 wraps back to (A,udp).
                val ways = (if (prefer443) listOf(true, false) else listOf(false, true))
                    .flatMap { o443 -> servers.map { it to o443 } }
                val (s, over443) = ways[attempt % ways.size]
                val alive = running
                // healthy returns null only when there is nothing to probe, and that alone does
                // not trigger a relaunch.
                if (!alive || healthy() == false) {
                    // "down" is reported only when the tunnel had been on.
                    if (state == "on") report("down", "$server: ${if (alive) "no answer through the tunnel" else "the helper stopped"}")
                    val wasOn = state
                    val prev = server
                    launch(binary, cfg, s, over443)
                    // forget may delete the config while launch runs; the new tunnel is then torn
                    // down rather than marked on.
                    if (!configFile.isFile) {
                        kill()
                        return@runCatching
                    }
                    // sipPort may differ from SIP_DOOR when that port was busy.
                    SipRoute.set("sip:127.0.0.1:$sipPort;transport=tls;lr")
                    // A null result also counts as failure here.
                    if (healthy() != true) error("${s["name"]?.jsonPrimitive?.content} did not answer")
                    state = "on"
                    println("vpn: on via $server")
                    // The transport that worked becomes the preferred one. For 2 servers where
                    // attempt 3, (B,443), succeeded, ways is reordered with 443 first, and 3 % 2 =
                    // 1 still picks (B,443).
                    if (over443 != prefer443) {
                        prefer443 = over443
                        attempt %= servers.size
                        runCatching {
                            routeFile.parentFile.mkdirs()
                            routeFile.writeText(if (over443) "443 ${System.currentTimeMillis()}" else "udp")
                        }
                    }
                    // Tells SipRoute that the path changed, either after a relaunch of a tunnel
                    // that was on or after a switch to a different server.
                    if (wasOn == "on" || (prev.isNotEmpty() && prev != server)) SipRoute.moved()
                }
            }.onFailure { raw ->
                if (!configFile.isFile) return@onFailure
                val what = if (raw is kotlinx.serialization.SerializationException) "vpn.json could not be read"
                else (raw.message ?: raw::class.java.simpleName).substringBefore('\n')
                println("vpn: $what")
                // Adds the last three non-blank lines of the helper's log to the report.
                val log = if (inProcess) "" else runCatching {
                    File(home, "vpn/wireproxy.log").readLines().filter { it.isNotBlank() }.takeLast(3).joinToString(" | ")
                }.getOrDefault("")
                kill()
                state = "failed"
                // The next pass moves on to the next server and transport pair.
                attempt++
                report("failed", if (log.isEmpty()) what else "$what · $log")
            }
            // Waits 30 s while on and 10 s otherwise; a restart wakes it early and starts again
            // from the first pair.
            if (wake.tryAcquire(if (state == "on") 30_000L else 10_000L, TimeUnit.MILLISECONDS)) attempt = 0
        }
        stop()
        synchronized(this) { looping = false }
        // A config written and restarted while the loop was leaving would find no loop: start one.
        if (configFile.isFile) start()
    }

    /**
     * Throttles before building anything, so a second report of the same kind within an hour is
     * dropped without being sent.
     */
    private fun report(kind: String, detail: String) {
        val now = System.currentTimeMillis()
        if (now - (reported[kind] ?: 0L) < 3_600_000L) return
        reported[kind] = now
        val body = mutableListOf(
            "app" to quote("ls3-softphone"), "where" to quote("vpn"), "kind" to quote(kind),
            "detail" to quote(detail), "version" to quote(AppVersion.value),
        )
        // The presence of android.os.Build is taken to mean the app runs on Android.
        body += "platform" to quote(if (runCatching { Class.forName("android.os.Build") }.isSuccess) "android" else System.getProperty("os.name") ?: "")
        body += "device" to quote(runCatching { deviceLabel() }.getOrDefault(""))
        body += "when" to now.toString()
        // The JSON is built by hand from quoted values; "when" is written as a bare number.
        val json = body.joinToString(",", "{", "}") { (k, v) -> "\"$k\":$v" }
        // Sent on a daemon thread with NO_PROXY, so it never goes through the tunnel or the
        // installed selector; the response code is read and ignored, and errors are swallowed.
        Thread {
            runCatching {
                val c = URI("https://corp.example/bridge/report.php").toURL().openConnection(java.net.Proxy.NO_PROXY) as HttpURLConnection
                c.requestMethod = "POST"
                c.doOutput = true
                c.connectTimeout = 10_000
                c.readTimeout = 10_000
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("X-Softphone-Token", "REPORT_TOKEN_PLACEHOLDER")
                c.outputStream.use { it.write(json.toByteArray()) }
                c.responseCode
                c.disconnect()
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Drops the cached route answers, reloads routes, tears down the tunnel and wakes the loop, or
     * creates a loop if none is running.
     */
    fun restart() {
        resolved.clear()
        loadRoutes()
        kill()
        state = "starting"
        wake.release()
        synchronized(this) {
            if (!looping) {
                looping = true
                Thread({ runLoop() }, "bridge-vpn").apply { isDaemon = true; start() }
            }
        }
    }

    /**
     * Polls every 250 ms and returns true as soon as state is "on"; 25_000 ms allows about 100
     * polls.
     */
    private fun waitOn(ms: Long): Boolean {
        val t = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < t) {
            if (state == "on") return true
            Thread.sleep(250)
        }
        return false
    }

    /**
     * Holds the device keypair, and after setupCode also a ticket, until sign-in finishes.
     */
    private val setupFile get() = File(home, "vpn-setup.json")

    private fun javaKeypair(): Pair<String, String> {
        val kp = java.security.KeyPairGenerator.getInstance("X25519").generateKeyPair()
        // The scalar is the raw private key bytes, encoded as is.
        val priv = (kp.private as java.security.interfaces.XECPrivateKey).scalar.get()
        val pub = (kp.public as java.security.interfaces.XECPublicKey).u.toByteArray()
        // u is big-endian; the key is its 32 bytes in little-endian order.
        val pubRaw = ByteArray(32) { val i = pub.size - 1 - it; if (i >= 0) pub[i] else 0 }
        val enc = java.util.Base64.getEncoder()
        return enc.encodeToString(priv) to enc.encodeToString(pubRaw)
    }

    /**
     * Writes a temp file, limits it to the owner where POSIX permissions exist (ignored
     * elsewhere), then moves it atomically so readers never see a partial file.
     */
    internal fun writeSecret(f: File, json: JsonObject) {
        f.parentFile.mkdirs()
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(json.toString())
        runCatching {
            java.nio.file.Files.setPosixFilePermissions(
                tmp.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")
            )
        }
        java.nio.file.Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * For duplicate keys, associate keeps the last value.
     */
    internal fun obj(vararg p: Pair<String, String>) = JsonObject(p.associate { it.first to JsonPrimitive(it.second) })

    /**
     * Returns null on success, or a message for the user.
     */
    fun setupCode(code: String): String? {
        val body = runCatching {
            val raw = code.trim().removePrefix("LS3B1:")
            // Restores URL-safe base64 padding. A length of 10 gets 2 "=" (10 % 4 = 2), and a
            // length of 8 gets none.
            val bytes = java.util.Base64.getUrlDecoder().decode(raw + "=".repeat((4 - raw.length % 4) % 4))
            Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject
        }.getOrNull()
            ?: return "That setup code is not complete. Copy all of it and try again."
        val k = body["k"]?.jsonPrimitive?.content
        val t = body["t"]?.jsonPrimitive?.content
        val c = body["c"] as? JsonObject
        if (k == null || t == null || c == null)
            return "That setup code is not complete. Copy all of it and try again."

        // A fresh device keypair is saved with the ticket for the later sign-in, while the config
        // starts the tunnel with the key from the code.
        val (priv, pub) = keypair()
        writeSecret(setupFile, obj("ticket" to t, "devicePriv" to priv, "devicePub" to pub))
        writeSecret(configFile, JsonObject(c + ("privateKey" to JsonPrimitive(k))))
        restart()
        return if (waitOn(25_000)) null else "Could not connect with this setup code. Check the internet connection, or ask for a new code."
    }

    /**
     * Gives the ticket and device public key to send with sign-in; null when there is no setup
     * file.
     */
    fun signInExtra(): JsonObject? {
        val s = runCatching { Json.parseToJsonElement(setupFile.readText()).jsonObject }.getOrNull() ?: return null
        return obj("ticket" to s["ticket"]!!.jsonPrimitive.content, "pubkey" to s["devicePub"]!!.jsonPrimitive.content)
    }

    /**
     * Swaps the setup key for the device's own private key and restarts. It then confirms the
     * public key with the access token; that request goes through the default proxy selection. The
     * setup file is deleted whether the confirm succeeds or not, unless answer has no vpn object.
     */
    fun signedIn(answer: JsonObject) {
        val s = runCatching { Json.parseToJsonElement(setupFile.readText()).jsonObject }.getOrNull() ?: return
        val vpn = answer["vpn"] as? JsonObject ?: return
        writeSecret(configFile, JsonObject(vpn + ("privateKey" to s["devicePriv"]!!)))
        restart()
        if (!waitOn(25_000)) println("vpn: own key did not come up yet")
        runCatching {
            val c = URI("https://support.corp.example/api/app/vpn/confirm").toURL().openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.connectTimeout = 10_000
            c.readTimeout = 10_000
            c.setRequestProperty("Authorization", "Bearer ${answer["access_token"]!!.jsonPrimitive.content}")
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(obj("pubkey" to s["devicePub"]!!.jsonPrimitive.content).toString().toByteArray()) }
            println("vpn: confirmed (${c.responseCode})")
            c.disconnect()
        }.onFailure { println("vpn: confirm failed: ${it.message}") }
        setupFile.delete()
    }

    /**
     * Written by forget with the tunnel address of the dropped config, without its prefix length.
     */
    internal val replacesFile get() = File(home, "vpn-replaces.txt")

    /**
     * Does nothing when neither file exists. The address is saved before the config is deleted,
     * and deleting vpn.json also ends runLoop at its next check.
     */
    fun forget() {
        if (!configFile.isFile && !setupFile.isFile) return
        runCatching { Json.parseToJsonElement(configFile.readText()).jsonObject["address"]?.jsonPrimitive?.content }
            .getOrNull()?.substringBefore('/')
            ?.let { runCatching { replacesFile.writeText(it) } }
        stop()
        configFile.delete()
        setupFile.delete()
        File(home, "vpn-whole.json").delete()
        runCatching { AdvancedNet.wholeForget() }
        // After this only OUR_HOSTS count as routed until routes are loaded again.
        routes = emptyList()
        resolved.clear()
        println("vpn: key dropped for a new connect")
    }

    /**
     * Runs only while there is no config. The pending keypair is created once and reused on later
     * calls, so the server always sees the same public key.
     */
    fun enroll(scope: kotlinx.coroutines.CoroutineScope, post: suspend (JsonObject) -> JsonObject) {
        if (!configFile.isFile) scope.launch {
            runCatching {
                val pending = setupFile
                if (!pending.isFile) {
                    val (priv, pub) = keypair()
                    writeSecret(pending, obj("devicePriv" to priv, "devicePub" to pub))
                }
                val resp = post(obj("pubkey" to Json.parseToJsonElement(pending.readText()).jsonObject["devicePub"]!!.jsonPrimitive.content))
                // Only "active" with a vpn object moves on; any other answer leaves the pending
                // file in place for the next call.
                val vpn = when {
                    resp["status"]?.jsonPrimitive?.content == "active" && resp["vpn"] is JsonObject ->
                        resp["vpn"] as JsonObject
                    resp["status"]?.jsonPrimitive?.content == "provisioning" -> return@runCatching
                    else -> return@runCatching
                }
                val priv = Json.parseToJsonElement(pending.readText()).jsonObject["devicePriv"]!!.jsonPrimitive.content
                writeSecret(configFile, JsonObject(vpn + ("privateKey" to JsonPrimitive(priv))))
                pending.delete()
                start()
                println("vpn: signed in")
            }.onFailure { println("vpn: enroll check failed: ${it.message}") }
        }
    }

    /**
     * Splits at the last colon, so a bracketed IPv6 literal keeps its inner colons. It resolves
     * the host, prefers an IPv4 address and puts brackets back around IPv6. A failed lookup throws
     * into runLoop's failure path.
     */
    internal fun endpointOf(s: JsonObject): String {
        val ep = s["endpoint"]!!.jsonPrimitive.content
        val host = ep.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
        val port = ep.substringAfterLast(':')
        val ip = java.net.InetAddress.getAllByName(host).let { all ->
            all.firstOrNull { it is java.net.Inet4Address } ?: all.first()
        }
        return (if (ip is java.net.Inet6Address) "[${ip.hostAddress}]" else ip.hostAddress) + ":$port"
    }

    /**
     * An explicit "wss" entry wins. Otherwise the endpoint host is looked up in the table; a host
     * name with letters is used as it is, and a bare IP that is not in the table throws.
     */
    private fun wssHost(s: JsonObject): String {
        s["wss"]?.jsonPrimitive?.content?.let { return it }
        val host = s["endpoint"]!!.jsonPrimitive.content.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
        return WSS_HOSTS[host]
            ?: host.takeIf { it.any(Char::isLetter) }
            ?: throw java.io.IOException("no 443 relay known for this server")
    }

    @Synchronized
    private fun launch(bin: File?, cfg: JsonObject, s: JsonObject, over443: Boolean = false) {
        // Tears down any earlier tunnel first, so only one tunnel runs at a time.
        kill()
        state = "starting"
        server = s["name"]?.jsonPrimitive?.content.orEmpty() + if (over443) " · 443" else ""
        // With the relay, the tunnel's endpoint is the relay's loopback port rather than the
        // server itself.
        val endpoint = if (over443) {
            WssRelay(wssHost(s), WSS_PATH, s["endpoint"]!!.jsonPrimitive.content.substringAfterLast(':').toInt())
                .start().also { relay = it }.let { "127.0.0.1:${it.port}" }
        } else endpointOf(s)
        // Binds port 0 to learn a free port, then closes the socket so the tunnel can bind that
        // port.
        port = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        // Prefer the fixed SIP port, fall back to any free one.
        sipPort = runCatching {
            java.net.ServerSocket(SIP_DOOR, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        }.getOrElse {
            java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        }
        // A missing "routes" key throws here, and the attempt fails.
        routes = cfg["routes"]!!.jsonArray.map {
            it.jsonPrimitive.content.split("/").let { p -> InetAddress.getByName(p[0]).address to p[1].toInt() }
        }
        if (bin == null) {
            val b64 = java.util.Base64.getDecoder()
            // The library's config takes keys in hex, unlike the base64 keys in vpn.json; a
            // 32-byte key becomes 64 hex digits.
            fun hex(k: String) = b64.decode(k).joinToString("") { "%02x".format(it) }
            val uapi = buildString {
                appendLine("private_key=${hex(cfg["privateKey"]!!.jsonPrimitive.content)}")
                appendLine("listen_port=0")
                appendLine("replace_peers=true")
                appendLine("public_key=${hex(s["key"]!!.jsonPrimitive.content)}")
                appendLine("endpoint=$endpoint")
                appendLine("persistent_keepalive_interval=${cfg["keepalive"]?.jsonPrimitive?.int ?: 25}")
                appendLine("replace_allowed_ips=true")
                appendLine("allowed_ip=0.0.0.0/0")
            }
            val routed = cfg["routes"]!!.jsonArray.map { it.jsonPrimitive.content }
            when (val err = BridgeTunJni.start(
                uapi,
                cfg["address"]!!.jsonPrimitive.content,
                cfg["mtu"]?.jsonPrimitive?.int ?: 1280,
                (routed + "0.0.0.0/0").joinToString(","),
                port,
                sipPort,
                PBX_SIP,
            )) {
                // Null means started; any other value is the error text.
                null -> libUp = true
                else -> throw java.io.IOException(err)
            }
            return
        }
        // Uses the same mtu and keepalive defaults (1280 and 25) as the library branch; the
        // address always gets /32.
        val conf = File(home, "vpn/wireproxy.conf")
        conf.parentFile.mkdirs()
        conf.writeText(buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = ${cfg["privateKey"]!!.jsonPrimitive.content}")
            appendLine("Address = ${cfg["address"]!!.jsonPrimitive.content}/32")
            appendLine("DNS = 1.1.1.1, 1.0.0.1")
            appendLine("MTU = ${cfg["mtu"]?.jsonPrimitive?.int ?: 1280}")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${s["key"]!!.jsonPrimitive.content}")
            appendLine("Endpoint = $endpoint")
            appendLine("AllowedIPs = 0.0.0.0/0")
            appendLine("PersistentKeepalive = ${cfg["keepalive"]?.jsonPrimitive?.int ?: 25}")
            appendLine()
            appendLine("[Socks5]")
            appendLine("BindAddress = 127.0.0.1:$port")
            appendLine()
            appendLine("[TCPClientTunnel]")
            appendLine("BindAddress = 127.0.0.1:$sipPort")
            appendLine("Target = $PBX_SIP")
        })
        // Limits the file to the owner because it holds the private key; where that fails, the
        // file is left as written.
        runCatching {
            java.nio.file.Files.setPosixFilePermissions(
                conf.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")
            )
        }
        // Output goes to the log that runLoop reads on failure.
        proc = ProcessBuilder(bin.absolutePath, "-s", "-c", conf.absolutePath)
            .redirectErrorStream(true)
            .redirectOutput(File(home, "vpn/wireproxy.log"))
            .start()
        // Lets killLeftover find this process after a crash.
        runCatching { pidFile.writeText(proc!!.pid().toString()) }
        // Wait up to about three seconds for the SOCKS port to open.
        repeat(30) {
            // Returns once the port accepts a connection; if it never does, launch returns anyway
            // and healthy decides.
            if (runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
    }

    /**
     * Returns null when there is nothing to probe. Otherwise it tries a TCP connect to the PBX
     * through SOCKS, with an unresolved address so the name is resolved at the proxy's end. If
     * that fails, it makes an HTTPS request; any status from 200 to 499 counts as reachable. Each
     * probe has 8-second timeouts, and exceptions count as false.
     */
    private fun healthy(): Boolean? {
        if (!running || port == 0) return null
        if (runCatching {
                java.net.Socket(java.net.Proxy(java.net.Proxy.Type.SOCKS, java.net.InetSocketAddress("127.0.0.1", port)))
                    .use { it.connect(PBX_SIP.let { a -> java.net.InetSocketAddress.createUnresolved(a.substringBefore(":"), a.substringAfter(":").toInt()) }, 8_000) }
                true
            }.getOrDefault(false)) return true
        return runCatching {
            val c = URI("https://support.corp.example/_matrix/client/versions").toURL()
                .openConnection(java.net.Proxy(java.net.Proxy.Type.SOCKS, java.net.InetSocketAddress("127.0.0.1", port))) as HttpURLConnection
            c.connectTimeout = 8_000
            c.readTimeout = 8_000
            (c.responseCode in 200..499).also { c.disconnect() }
        }.getOrDefault(false)
    }

    private fun binary(): File? = locateBinary()

    /**
     * Built the same way as in launch but not stored in relay, so the caller must stop it.
     */
    internal fun relayFor(s: JsonObject): WssRelay =
        WssRelay(wssHost(s), WSS_PATH, s["endpoint"]!!.jsonPrimitive.content.substringAfterLast(':').toInt()).start()

    /**
     * Returns 0 unless the tunnel is on, so callers never get a port that is not ready.
     */
    fun socksPort(): Int = if (state == "on") port else 0

    /**
     * Searches the compose resources directory, if that property is set, and then the libs/dist
     * paths relative to the working directory; the first file found wins.
     */
    private fun desktopBinary(): File? {
        val name = if (System.getProperty("os.name").lowercase().contains("win")) "wireproxy.exe" else "wireproxy"
        val compose = System.getProperty("compose.application.resources.dir")
        val here = listOfNotNull(
            compose,
            "libs/dist/macos-arm64",
            "libs/dist/macos-x64",
            "libs/dist/linux-x64",
            "libs/dist/windows-x64",
        ).map { File(it, name) }.firstOrNull { it.isFile } ?: return null
        // A helper that cannot be made executable in place is copied under home.
        if (!here.canExecute() && (!here.setExecutable(true) || !here.canExecute())) {
            val copy = File(home, "vpn/$name")
            // The copy is refreshed when the sizes differ or the source is newer.
            if (!copy.isFile || copy.length() != here.length() || copy.lastModified() < here.lastModified()) {
                copy.parentFile.mkdirs()
                here.copyTo(copy, overwrite = true)
            }
            // Makes the copy executable for the owner only.
            copy.setExecutable(true, true)
            return copy
        }
        return here
    }

    private fun quote(v: String): String {
        val sb = StringBuilder("\"")
        for (ch in v.take(300)) when (ch) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            else -> if (ch.code < 0x20) sb.append("\\u%04x".format(ch.code)) else sb.append(ch)
        }
        return sb.append('"').toString()
    }
}
