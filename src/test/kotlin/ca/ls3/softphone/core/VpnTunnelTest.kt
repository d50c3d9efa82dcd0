package ca.ls3.softphone.core

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import stubs.pbx.Pbx
import stubs.server.Seed
import stubs.server.StubServer
import stubs.server.WssFarEnd
import stubs.server.json

/** VpnTunnel and AdvancedNet with the wireproxy stand-in, the PBX stand-in and the server's VPN endpoints. */
class VpnTunnelTest {
    /**
     * Knows only 350; its log is ignored.
     */
    private val pbx = Pbx(mapOf("350" to "pw350"), port = 0) {}.start()
    private val stub = StubServer(json.decodeFromString(Seed.serializer(), File("stubs/seed.json").readText()))
    private val farEnd = WssFarEnd(0).start()
    /**
     * A fixed 32-byte key, Base64-encoded, used both as the server key in config and as k in the
     * setup code.
     */
    private val key = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
    private val routedServer = com.sun.net.httpserver.HttpServer.create(InetSocketAddress("127.0.0.2", 0), 0).apply {
        // The body is the two bytes of "hi", matching the declared length.
        createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { b -> b.write("hi".toByteArray()) } }
        start()
    }

    init {
        // Set before any tunnel starts: the resources directory points at stubs/wireproxy, and
        // vpn.pbxSip points at this test's PBX.
        System.setProperty("compose.application.resources.dir", "stubs/wireproxy")
        System.setProperty("vpn.pbxSip", "127.0.0.1:${pbx.port}")
        // JUnit makes a new instance for each test, so each test gets its own home directory.
        VpnTunnel.home = Files.createTempDirectory("vpn").toFile()
    }

    @AfterEach
    fun tearDown() {
        // forget turns the tunnel off (state "off") before the servers it used are closed.
        VpnTunnel.forget()
        pbx.stop(); farEnd.stop(); routedServer.stop(0)
    }

    /**
     * Tunnel config: the device address, one /32 route, and one server with its UDP endpoint, key
     * and WSS far end.
     */
    private val config = JsonObject(mapOf(
        "address" to JsonPrimitive("10.99.0.2"),
        "routes" to JsonArray(listOf(JsonPrimitive("127.0.0.2/32"))),
        "servers" to JsonArray(listOf(JsonObject(mapOf(
            "name" to JsonPrimitive("vpn-a"), "endpoint" to JsonPrimitive("127.0.0.1:51820"),
            "key" to JsonPrimitive(key), "wss" to JsonPrimitive("localhost:${farEnd.port}"))))),
    ))

    /**
     * A setup code is LS3B1: followed by unpadded URL-safe Base64 of the JSON {k, t, c}, where c
     * is the config above.
     */
    private fun code() = "LS3B1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(
        JsonObject(mapOf("k" to JsonPrimitive(key), "t" to JsonPrimitive("ticket-1"), "c" to config)).toString().toByteArray())

    /**
     * The log sits under home/vpn; tests look in it for the tunnel and SOCKS connect lines.
     */
    private fun log() = File(VpnTunnel.home, "vpn/wireproxy.log").readText()

    /**
     * Polls check every 100 ms and throws "never: <what>" once the given seconds have passed.
     */
    private fun eventually(what: String, seconds: Int = 20, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!check()) { if (System.currentTimeMillis() > end) error("never: $what"); Thread.sleep(100) }
    }

    @Test
    fun `a setup code brings the tunnel on and the SIP lines move to its door`() {
        // A truncated code is rejected with this message instead of null.
        assertEquals("That setup code is not complete. Copy all of it and try again.", VpnTunnel.setupCode(code().dropLast(9)))
        val states = LinkedBlockingQueue<String>()
        val engine = SoftphoneEngine(object : EngineListener {
            override fun onRegistrationState(accountLabel: String, registered: Boolean, statusText: String) { states += "$registered" }
            override fun onIncomingCall(call: IncomingCall) {}
            override fun onCallState(callId: Int, state: String) {}
            override fun onCallEnded(entry: CallLogEntry) {}
        }, CallLogStore(VpnTunnel.home), useNullAudio = true)
        engine.start()
        try {
            engine.addAccount(AccountConfigData("A", "127.0.0.1", pbx.port, "350", "pw350"))
            // The line first registers directly; this first "true" is taken off the queue.
            assertEquals("true", states.poll(10, TimeUnit.SECONDS))
            // setupCode returns null on success, and the tunnel comes on.
            assertNull(VpnTunnel.setupCode(code()))
            assertEquals("on", VpnTunnel.state)
            // SipRoute now sends the lines to a local door of the tunnel.
            assertTrue(SipRoute.proxy!!.startsWith("sip:127.0.0.1:"))
            // states.contains needs a new "true", because the first was polled away, so this waits
            // for the registration that goes through the tunnel.
            eventually("the line registers again through the door") { log().contains("tunnel: ") && states.contains("true") }
        } finally {
            engine.stop()
        }
    }

    @Test
    fun `the selector sends routed hosts through the SOCKS door and the rest direct`() {
        assertNull(VpnTunnel.setupCode(code()))
        val before = ProxySelector.getDefault()
        // Replaces the JVM-wide default ProxySelector, which is why finally puts the old one back.
        VpnTunnel.installSelector()
        try {
            val direct = stub.startHttp(0)
            assertEquals("hi", URL("http://127.0.0.2:${routedServer.address.port}/").readText())
            assertTrue(log().contains("socks: connect 127.0.0.2:${routedServer.address.port} ok"))
            // A direct request to the StubServer gets 404 for an unknown path, and its port never
            // appears in the log.
            assertEquals(404, (URL("http://127.0.0.1:${direct.address.port}/none").openConnection() as HttpURLConnection).responseCode)
            assertFalse(log().contains(":${direct.address.port}"))
            direct.stop(0)
        } finally {
            ProxySelector.setDefault(before)
        }
    }

    @Test
    fun `signing in installs the device's own key and confirms it, and forget keeps the old address`() {
        // Port 443, to match the auth request below.
        val https = stub.startHttps(443)
        try {
            assertNull(VpnTunnel.setupCode(code()))
            // Before sign-in, the extra fields carry the code's t value and the device's public
            // key.
            val extra = VpnTunnel.signInExtra()!!
            assertEquals("ticket-1", extra["ticket"]?.jsonPrimitive?.content)
            val token = json.decodeFromString(ChatAuthResult.serializer(),
                JvmChatTransport().request("POST", "https://localhost:443/auth", """{"extension":"350","password":"secret350"}""", null, 5000)).token
            // Signing in with a vpn block and a token confirms the device key with the server,
            // which stub.vpn.confirmed records exactly once.
            VpnTunnel.signedIn(JsonObject(mapOf("vpn" to config, "access_token" to JsonPrimitive(token))))
            assertEquals(listOf(extra["pubkey"]!!.jsonPrimitive.content), stub.vpn.confirmed)
            // Once the key is confirmed, sign-in sends no extra fields.
            assertNull(VpnTunnel.signInExtra())
            // The saved config holds the device's own private key, not the key from the setup
            // code.
            assertTrue(Json.parseToJsonElement(VpnTunnel.configFile.readText()).jsonObject["privateKey"].toString() != "\"$key\"")
        } finally {
            https.stop(0)
        }
        // forget deletes the config but keeps the tunnel address in replacesFile, and turns the
        // tunnel off.
        VpnTunnel.forget()
        assertFalse(VpnTunnel.configFile.exists())
        assertEquals("10.99.0.2", VpnTunnel.replacesFile.readText())
        assertEquals("off", VpnTunnel.state)
    }

    @Test
    fun `enrolment posts the same key while the server provisions, then writes the config and connects`() {
        val keys = mutableListOf<String>()
        // Runs one enrol round with a post function that records the pubkey sent and returns the
        // given answer.
        fun enroll(answer: JsonObject) = runBlocking {
            VpnTunnel.enroll(this) { body -> keys += body["pubkey"]!!.jsonPrimitive.content; answer }
        }
        // While the server is provisioning, no config is written; the key pair waits in
        // vpn-setup.json under devicePriv.
        enroll(JsonObject(mapOf("status" to JsonPrimitive("provisioning"))))
        assertFalse(VpnTunnel.configFile.exists())
        val pending = File(VpnTunnel.home, "vpn-setup.json")
        val priv = Json.parseToJsonElement(pending.readText()).jsonObject["devicePriv"]
        enroll(JsonObject(mapOf("status" to JsonPrimitive("active"), "vpn" to config)))
        // Both rounds posted the same public key, and the private key kept while pending is the
        // one written to the config.
        assertEquals(2, keys.size)
        assertEquals(keys[0], keys[1])
        assertEquals(priv, Json.parseToJsonElement(VpnTunnel.configFile.readText()).jsonObject["privateKey"])
        // The pending file is removed once the config is written.
        assertFalse(pending.exists())
        // A loop still waiting from an earlier test takes the new config at its next check (30 s).
        eventually("the tunnel comes up", 40) { VpnTunnel.state == "on" }
        assertTrue(SipRoute.proxy!!.startsWith("sip:127.0.0.1:"))
    }

    @Test
    fun `a WssRelay carries datagrams both ways through the far end`() {
        // Echoes one datagram back reversed, so the reply shows it went out and came back.
        val echo = DatagramSocket(InetSocketAddress("127.0.0.1", 0))
        Thread {
            val p = DatagramPacket(ByteArray(2048), 2048)
            echo.receive(p)
            echo.send(DatagramPacket(p.data.copyOf(p.length).reversedArray(), p.length, p.socketAddress))
        }.start()
        // The relay listens on a local UDP port and carries datagrams through the far end's /relay
        // path to the echo port.
        val relay = WssRelay("localhost:${farEnd.port}", "/relay", echo.localPort).start()
        DatagramSocket().use { me ->
            me.soTimeout = 5_000
            // Sent to the relay's port; with the 5 s socket timeout, a lost reply fails the test
            // instead of blocking it.
            me.send(DatagramPacket("abc".toByteArray(), 3, InetSocketAddress("127.0.0.1", relay.port)))
            val back = DatagramPacket(ByteArray(16), 16)
            me.receive(back)
            assertEquals("cba", String(back.data, 0, back.length))
        }
        relay.stop()
        echo.close()
    }

    @Test
    fun `advanced mode serves the PAC, proxies CONNECT and SOCKS, and hands the whole-device plan to the hook`() {
        assertNull(VpnTunnel.setupCode(code()))
        // A daemon TCP echo server: each connection gets a thread that copies its input back.
        val echo = ServerSocket(0).also { s -> Thread { while (true) { val c = s.accept(); Thread { c.getInputStream().copyTo(c.getOutputStream()) }.start() } }.apply { isDaemon = true }.start() }
        // A free port, found by opening and closing a socket, for the proxy to listen on.
        val port = ServerSocket(0).use { it.localPort }
        // Records each whole-device plan passed to the hook; null means the device is handed back.
        val plans = LinkedBlockingQueue<List<AdvancedNet.WholeConfig?>>()
        AdvancedNet.wholeDevice = { plans += listOf(it); null }
        val proxies = java.util.concurrent.CopyOnWriteArrayList<String?>()
        // Records each system proxy setting; null clears it.
        AdvancedNet.systemProxy = { proxies += it; null }
        AdvancedNet.apply()
        AdvancedNet.enrollPost = { JsonObject(mapOf("vpn" to JsonObject(config + ("address" to JsonPrimitive("10.99.0.9"))))) }
        AdvancedNet.profile(true, listOf("10.0.0.0/8"))
        // One bad entry rejects the whole update with a message that names it.
        assertEquals("\"1.2.3\" is not a site or an address. Use a name (example.com, *.example.com) or an address (203.0.113.5, 203.0.113.0/24).",
            AdvancedNet.update(AdvancedNet.Settings(proxy = true, port = port, list = listOf("ok.example", "1.2.3"))))
        // Entries are trimmed and lowercased when saved.
        assertNull(AdvancedNet.update(AdvancedNet.Settings(proxy = true, port = port, whole = true, list = listOf(" Example.com ", "*.corp.example", "203.0.113.0/24"))))
        assertEquals(listOf("example.com", "*.corp.example", "203.0.113.0/24"), AdvancedNet.settings.list)
        eventually("the proxy listens") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        // The PAC file sends traffic to the proxy and falls back to DIRECT.
        assertTrue(URL("http://127.0.0.1:$port/bridge.pac").readText().contains("return \"PROXY 127.0.0.1:$port; DIRECT\";"))
        Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().write("CONNECT 127.0.0.1:${echo.localPort} HTTP/1.1\r\n\r\n".toByteArray())
            val reply = s.getInputStream().bufferedReader()
            assertEquals("HTTP/1.1 200 Connection established", reply.readLine())
            reply.readLine()
            s.getOutputStream().write("ping\n".toByteArray())
            assertEquals("ping", reply.readLine())
        }
        // The same port also speaks SOCKS.
        Socket(java.net.Proxy(java.net.Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))).use { s ->
            s.connect(InetSocketAddress("127.0.0.1", echo.localPort), 5_000)
            s.getOutputStream().write("pong\n".toByteArray())
            assertEquals("pong", s.getInputStream().bufferedReader().readLine())
        }
        // Applies before whole = true hand the device back (null); the plan comes after them.
        val plan = generateSequence { plans.poll(20, TimeUnit.SECONDS) }.mapNotNull { it.single() }.first()
        assertEquals(listOf("10.99.0.9", "127.0.0.1:51820", key), listOf(plan.address, plan.endpoint, plan.serverKey))
        assertFalse(plan.everything)
        assertEquals(listOf("203.0.113.0/24"), plan.allowed.filter { it.startsWith("203.") })
        plans.clear()
        AdvancedNet.wholeForget()
        // wholeForget hands the device back by calling the hook with null.
        assertEquals(listOf(null), plans.poll(5, TimeUnit.SECONDS))
        AdvancedNet.update(AdvancedNet.Settings())
        // Default settings turn the proxy off, and the system proxy is cleared on another thread,
        // hence the wait.
        eventually("the system proxy is given back") { proxies.size >= 2 }
        // Applying again does not clear the system proxy a second time.
        AdvancedNet.apply()
        // Set once when the proxy came on and cleared once when it went off; never cleared before.
        assertEquals(listOf("http://127.0.0.1:$port/bridge.pac", null), proxies)
        echo.close()
    }

    @Test
    fun `subtract takes the direct subnets out of the routes`() {
        // Removing 10/8 from everything leaves the blocks around it. 0/5 covers 0–7 and 8/7 covers
        // 8–9; 11/8 and 12/6 cover 11–15; 16/4 up to 128/1 cover the rest.
        assertEquals(listOf("0.0.0.0/5", "8.0.0.0/7", "11.0.0.0/8", "12.0.0.0/6", "16.0.0.0/4", "32.0.0.0/3", "64.0.0.0/2", "128.0.0.0/1"),
            AdvancedNet.subtract(listOf("0.0.0.0/0"), listOf("10.0.0.0/8")))
        // A route lying wholly inside a direct subnet disappears.
        assertEquals(emptyList(), AdvancedNet.subtract(listOf("10.1.0.0/16"), listOf("10.0.0.0/8")))
        assertEquals(listOf("192.168.1.0/24"), AdvancedNet.subtract(listOf("192.168.1.7/24"), listOf("10.0.0.0/8")))
        // A bare address counts as a /32, so the /31 loses one of its two addresses.
        assertEquals(listOf("10.0.0.0/32"), AdvancedNet.subtract(listOf("10.0.0.0/31"), listOf("10.0.0.1")))
    }
}
