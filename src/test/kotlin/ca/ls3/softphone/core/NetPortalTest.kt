/*
 * Tests NetPortalClient over JvmNetPortalTransport, plus JvmNetPortalStore and UpdateCheck,
 * against the stub server started over HTTPS on a free port. Most tests pair first to get a token,
 * then pass host and token on each portal call. The store tests write to temporary directories and
 * read them back through a second store to show what survives. The update test also starts the
 * stub on port 443 for that test only and stops it in finally.
 */
package ca.ls3.softphone.core

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import stubs.server.Seed
import stubs.server.StubServer
import stubs.server.json

/** NetPortalClient over JvmNetPortalTransport, and UpdateCheck, against the HTTPS replacement. */
class NetPortalTest {
    private val stub = StubServer(json.decodeFromString(Seed.serializer(), File("stubs/seed.json").readText()))
    private val https = stub.startHttps(0)
    /**
     * The client takes a bare host with port, with no scheme.
     */
    private val host = "localhost:${https.address.port}"
    private val client = NetPortalClient(JvmNetPortalTransport())

    @AfterEach
    fun tearDown() = https.stop(0)

    /**
     * The quoted device name checks that quotes survive the round trip, as ping shows below.
     */
    private fun paired(code: String = "483920") = client.pair(host, code, "Desk \"1\"", "linux").token!!

    @Test
    fun `pairing by code and by a scanned payload, a used code refused, and a grant`() {
        // The payload has surrounding spaces and an encoded https URL with a trailing slash as its
        // host; parsing is expected to trim, decode and reduce it to the bare host and port.
        val scanned = NetPortalClient.parsePairingPayload(" ls3net://pair?host=https%3A%2F%2F${host.replace(":", "%3A")}%2F&code=483920 ")!!
        assertEquals(PairingCode(host, "483920"), scanned)
        val first = client.pair(scanned.host, scanned.code, "Desk", "linux")
        assertEquals(listOf(true, "DemoCo Net"), listOf(first.ok, first.portal))
        // Each pairing code works once; a second use is refused with the text shown.
        val again = client.pair(host, "483920", "Desk", "linux")
        assertFalse(again.ok)
        assertEquals("That code has been used or has expired.", again.error)
        // grant takes a different code and reports the company it links to.
        assertEquals("Acme", client.grant(host, "T-7Q2M", "Desk", "linux").company)
        assertEquals("Desk \"1\"", client.ping(host, paired("551177")).device)
    }

    @Test
    fun `alerts are diffed against what was announced, and an acknowledgement sticks`() {
        val token = paired()
        val store = JvmNetPortalStore(Files.createTempDirectory("portal").toFile())
        store.announced = setOf(7)
        // With {7} announced and 900 and 901 open, both open alerts are fresh and 7 is gone
        // because it is no longer open.
        val first = diffAlerts(client.alerts(host, token).alerts, store.announced)
        assertEquals(listOf(900, 901), first.fresh.map { it.id })
        assertEquals(setOf(7), first.gone)
        store.announced = first.openIds
        // Recording the open ids before acknowledging means the acknowledged alert is not
        // announced again on the next diff.
        assertTrue(client.acknowledge(host, token, 901, "on it"))
        val acked = client.alerts(host, token).alerts.single { it.id == 901 }
        assertEquals(listOf(true, "Dana Ops", "on it"), listOf(acked.acknowledged, acked.ackedBy, acked.note))
        assertEquals(emptyList(), diffAlerts(client.alerts(host, token).alerts, store.announced).fresh)
    }

    @Test
    fun `an unknown token is unlinked and a viewer is forbidden to acknowledge`() {
        // An unknown token is flagged unlinked; a token paired with code 551177 belongs to a
        // viewer and is flagged forbidden with the portal's message.
        assertTrue(assertFailsWith<NetPortalException> { client.ping(host, "nope") }.unlinked)
        val viewer = assertFailsWith<NetPortalException> { client.acknowledge(host, paired("551177"), 900) }
        assertTrue(viewer.forbidden)
        assertEquals("Val Viewer may look but not acknowledge alerts.", viewer.message)
        // A host containing a path is refused with a NetPortalException.
        assertFailsWith<NetPortalException> { client.ping("evil.example/x", "t") }
    }

    @Test
    fun `networks, a location's dashboard and detail, and its pictures`() {
        val token = paired()
        val net = client.networks(host, token).networks.single()
        // Counts, places and dashboard values are those of the seeded network.
        assertEquals(listOf(4, 1, 2), listOf(net.devices, net.down, net.alerts))
        assertEquals(NetPlace(10, "Main building", "1 King St", "Toronto", 1, 3, 1, 1), net.locations[0])
        val board = client.dashboard(host, token, 10, "7d")
        assertEquals(listOf("7d", false, NetCounts(3, 1, 1, 1)), listOf(board.range, board.online, board.devices))
        val place = client.location(host, token, 10)
        assertEquals("Head office", place.location.network)
        assertEquals(1, place.devices.single { it.name == "edge-fw1" }.alerts)
        // Both bytes decode as images; the thumbnail is a quarter of the full picture on each
        // side, 160 by 120 against 640 by 480.
        val full = ImageIO.read(ByteArrayInputStream(client.image(host, token, 500, thumb = false)))
        val thumb = ImageIO.read(ByteArrayInputStream(client.image(host, token, 500, thumb = true)))
        assertEquals(listOf(640, 480, 160, 120), listOf(full.width, full.height, thumb.width, thumb.height))
    }

    @Test
    fun `asking, with and without an alert`() {
        val token = paired()
        // Alert id 0 asks without an alert; with 900 the answer quotes that alert's text.
        assertTrue(client.ask(host, token, "Is the office up?", 0).text.endsWith("You asked: Is the office up?"))
        assertTrue(client.ask(host, token, "Why?", 900).text.contains("Firewall unreachable on edge-fw1. No reply for 5 minutes"))
    }

    @Test
    fun `push is tested only once a target is registered`() {
        val token = paired()
        // testPush returns an explanation when nothing is registered and an empty string once it
        // succeeds.
        assertEquals("This device has not registered for notifications yet.", client.testPush(host, token))
        client.registerPush(host, token, "fcm", "device-123")
        assertEquals("", client.testPush(host, token))
    }

    @Test
    fun `the portal store clamps the poll, keeps the networks blob and survives a restart`() {
        val dir = Files.createTempDirectory("portal").toFile()
        val store = JvmNetPortalStore(dir)
        // The poll starts at 60 seconds; 5 is raised to 30, and 5000 is read back as 900 after the
        // restart.
        assertEquals(60, store.pollSeconds)
        store.pollSeconds = 5
        assertEquals(30, store.pollSeconds)
        store.pollSeconds = 5000
        store.host = host
        store.token = "t=1"
        // The first network has no label and is expected to read back with its host as label; the
        // second keeps "Acme".
        val nets = listOf(PairedNetwork("a.example", "t", managed = true), PairedNetwork("b.example", "u", "Acme"))
        store.networksJson = encodeNetworks(nets)
        val again = JvmNetPortalStore(dir)
        assertEquals(listOf(900, host, "t=1"), listOf(again.pollSeconds, again.host, again.token))
        assertEquals(nets, decodeNetworks(again.networksJson))
        assertEquals(listOf("a.example", "Acme"), decodeNetworks(again.networksJson).map { it.label })
        // A broken blob decodes to an empty list rather than throwing.
        assertEquals(emptyList(), decodeNetworks("{broken"))
    }

    @Test
    fun `pairing payloads and portal addresses`() {
        assertTrue(NetPortalClient.validHost("portal.example.com:8443"))
        // Refused here: user info, a path, a bracketed address, a leading hyphen and a
        // 254-character name.
        assertFalse(listOf("user@host", "host/path", "[::1]", "-bad.example", "a".repeat(254)).any(NetPortalClient::validHost))
        // A payload without a code, or with a scheme other than ls3net, gives null; the scheme is
        // matched case-insensitively.
        assertNull(NetPortalClient.parsePairingPayload("ls3net://pair?host=a.example"))
        assertNull(NetPortalClient.parsePairingPayload("https://pair?host=a.example&code=1"))
        // The code is percent-decoded as UTF-8 with "+" read as a space, so "%C3%A9+1" becomes "é
        // 1".
        assertEquals(PairingCode("a.example", "é 1"), NetPortalClient.parsePairingPayload("LS3NET://pair?host=a.example&code=%C3%A9+1"))
    }

    @Test
    fun `an update is found for this platform and downloaded with its md5 checked`() {
        val fixed = stub.startHttps(443)
        try {
            // Versions compare part by part as numbers, so 1.0.10 is newer than 1.0.9; "x" is not
            // newer than 1.0, while 1.0 is newer than "dev".
            assertFalse(UpdateCheck.isNewer("1.0.9", "1.0.10") || UpdateCheck.isNewer("x", "1.0"))
            assertTrue(UpdateCheck.isNewer("1.0.10", "1.0.9") && UpdateCheck.isNewer("1.0", "dev"))
            // The stub offers 9.9.0, so a current version of 10.0 finds nothing and 1.0 finds this
            // platform's file.
            assertNull(UpdateCheck.check("10.0"))
            val update = assertNotNull(UpdateCheck.check("1.0"))
            assertEquals("bridge-9.9.0-${UpdateCheck.platform}.txt", update.info.file)
            val dir = Files.createTempDirectory("update").toFile()
            val progress = mutableListOf<Float>()
            val saved = File(UpdateCheck.download(update, dir.path) { progress += it })
            assertEquals(File("stubs/releases/${update.info.file}").readText(), saved.readText())
            assertEquals(1f, progress.last())
            // With the file already saved, the path is expected back even though the URL now leads
            // nowhere.
            assertEquals(saved.path, UpdateCheck.download(update.copy(url = update.url + ".gone"), dir.path) {})
            val other = Files.createTempDirectory("update").toFile()
            // An all-zero md5 can't match, so the download fails with that message and leaves the
            // directory empty.
            val bad = update.copy(info = update.info.copy(md5 = "0".repeat(32)))
            assertEquals("the download did not arrive intact",
                assertFailsWith<IllegalStateException> { UpdateCheck.download(bad, other.path) {} }.message)
            assertEquals(emptyList(), other.list()!!.toList())
            // A file name that leads out of the target directory is refused.
            val outside = update.copy(info = update.info.copy(file = "../escape.txt"))
            assertFailsWith<IllegalStateException> { UpdateCheck.download(outside, other.path) {} }
        } finally {
            fixed.stop(0)
        }
    }
}
