/*
 * The Net portal's replacement (/api/v1). The portal watches networks and their devices; it is a
 * host that isn't rebuilt, so its networks, devices and alerts come from the seed, but what the
 * client changes (pairing, acknowledgements, push targets) is real.
 */
package stubs.server

import ca.ls3.softphone.core.AlertsResponse
import ca.ls3.softphone.core.AskResponse
import ca.ls3.softphone.core.GrantResponse
import ca.ls3.softphone.core.LocationResponse
import ca.ls3.softphone.core.NetAlert
import ca.ls3.softphone.core.NetCounts
import ca.ls3.softphone.core.NetDashboard
import ca.ls3.softphone.core.NetNetwork
import ca.ls3.softphone.core.NetPlace
import ca.ls3.softphone.core.NetRef
import ca.ls3.softphone.core.NetworksResponse
import ca.ls3.softphone.core.OkResponse
import ca.ls3.softphone.core.PairResponse
import ca.ls3.softphone.core.PingResponse
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * Answers only paths under /api/v1, and gives 404 when the seed has no portal section. /pair and
 * /grant each spend a seed code or ticket once; the set of used codes is shared by both. A
 * successful call stores a new device under a random token. Every other path needs that token in
 * the request. Those paths read the seed's networks and count only unacknowledged alerts. Only an
 * operator device may acknowledge an alert, which changes the in-memory alert list. Each device
 * keeps its push target. Pictures come back as blank PNGs sized like the picture, or scaled down
 * to a longest side of at most 160 for thumbnails.
 */
class Portal(seed: Seed) {
    private val portal = seed.portal
    private class Device(val id: Int, val name: String, val user: String, val operator: Boolean, val company: String) {
        var pushTarget: String? = null
    }

    private val devices = mutableMapOf<String, Device>()
    private val usedCodes = mutableSetOf<String>()
    private val alerts = portal?.alerts.orEmpty().toMutableList()

    @Synchronized
    fun handle(r: Request): Reply? {
        if (!r.path.startsWith("/api/v1/")) return null
        val p = portal ?: throw HttpError(404, "No portal here")
        val path = r.path.removePrefix("/api/v1")
        val body = if (r.method == "POST" && r.body.isNotBlank()) r.bodyAs(JsonObject.serializer()) else JsonObject(emptyMap())
        fun str(key: String) = body[key]?.jsonPrimitive?.content.orEmpty()
        if (path == "/pair" || path == "/grant") {
            val pass = if (path == "/pair") p.codes.firstOrNull { it.code == str("code") } else p.tickets.firstOrNull { it.code == str("ticket") }
            if (pass == null || pass.code in usedCodes) {
                val error = "That ${if (path == "/pair") "code" else "ticket"} has been used or has expired."
                return if (path == "/pair") ok(PairResponse.serializer(), PairResponse(error = error))
                else ok(GrantResponse.serializer(), GrantResponse(error = error))
            }
            usedCodes += pass.code
            val token = UUID.randomUUID().toString()
            val device = Device(devices.size + 1, str("name"), pass.user, pass.operator, pass.company.ifBlank { p.name })
            devices[token] = device
            return if (path == "/pair") ok(PairResponse.serializer(), PairResponse(true, token, device.id, p.name))
            else ok(GrantResponse.serializer(), GrantResponse(true, token, device.company))
        }
        val me = devices[r.token] ?: throw HttpError(401, "This device is not paired")
        val locations = p.networks.flatMap { n -> n.locations.map { n to it } }
        fun location(id: String) = locations.firstOrNull { it.second.id == id.toIntOrNull() } ?: throw HttpError(404, "No such location")
        fun openAlerts(deviceIds: Collection<Int>) = alerts.count { !it.acknowledged && it.deviceId in deviceIds }
        val ack = Regex("/alerts/(\\d+)/ack").matchEntire(path)
        val loc = Regex("/locations/(\\d+)(/dashboard)?").matchEntire(path)
        val image = Regex("/images/(\\d+)").matchEntire(path)
        return when {
            path == "/ping" -> ok(PingResponse.serializer(), PingResponse(true, me.name, me.user, p.name))
            path == "/alerts" -> ok(AlertsResponse.serializer(), AlertsResponse(alerts))
            ack != null -> {
                if (!me.operator) throw HttpError(403, "${me.user} may look but not acknowledge alerts.")
                val at = alerts.indexOfFirst { it.id == ack.groupValues[1].toInt() }
                if (at < 0) throw HttpError(404, "No such alert")
                alerts[at] = alerts[at].copy(acknowledged = true, ackedBy = me.user, note = str("note"))
                ok(OkResponse.serializer(), OkResponse(true))
            }
            path == "/networks" -> ok(NetworksResponse.serializer(), NetworksResponse(p.name, p.networks.map { n ->
                val all = n.locations.flatMap { it.devices }
                NetNetwork(n.id, n.name, n.locations.map { l ->
                    NetPlace(l.id, l.label, l.street, l.city, l.images.size, l.devices.size,
                        l.devices.count { it.status == "down" }, l.devices.count { it.status == "pending" })
                }, all.size, all.count { it.status == "down" }, openAlerts(all.map { it.id }))
            }))
            loc != null && loc.groupValues[2].isNotEmpty() -> {
                val (network, place) = location(loc.groupValues[1])
                val d = place.devices
                val down = d.count { it.status == "down" }
                ok(NetDashboard.serializer(), NetDashboard(
                    network = NetRef(network.id, network.name), range = r.query["range"] ?: "24h", online = down == 0,
                    devices = NetCounts(d.size, d.count { it.status == "up" }, down, d.count { it.status == "pending" }),
                    alerts = openAlerts(d.map { it.id }), facility = NetRef(place.id, place.label),
                ))
            }
            loc != null -> {
                val (network, place) = location(loc.groupValues[1])
                ok(LocationResponse.serializer(), LocationResponse(
                    place.info().copy(network = network.name, networkId = network.id),
                    place.devices.map { d -> d.copy(alerts = openAlerts(listOf(d.id))) }, place.images,
                ))
            }
            image != null -> {
                val img = locations.flatMap { it.second.images }.firstOrNull { it.id == image.groupValues[1].toInt() }
                    ?: throw HttpError(404, "No such picture")
                val scale = if (r.query["thumb"] == "1") 160.0 / maxOf(img.width, img.height, 160) else 1.0
                Reply(200, blankPng(maxOf(1, (img.width * scale).toInt()), maxOf(1, (img.height * scale).toInt())), "image/png")
            }
            path == "/ask" -> {
                val alert = body["alert_id"]?.jsonPrimitive?.int?.let { id -> alerts.firstOrNull { it.id == id } ?: throw HttpError(404, "No such alert") }
                ok(AskResponse.serializer(), AskResponse(true, answer(str("prompt"), alert)))
            }
            path == "/devices/push" -> {
                me.pushTarget = "${str("push_kind")}:${str("push_target")}"
                ok(OkResponse.serializer(), OkResponse(true))
            }
            path == "/devices/push/test" -> ok(OkResponse.serializer(),
                if (me.pushTarget != null) OkResponse(true) else OkResponse(false, "This device has not registered for notifications yet."))
            else -> throw HttpError(404, "Not found")
        }
    }

    /** The portal's assistant can't be had: the answer only restates what it was asked about. */
    private fun answer(prompt: String, alert: NetAlert?) = buildString {
        append("The assistant is not available here. You asked: ").append(prompt.trim())
        if (alert != null) append("\nAbout alert #${alert.id}: ${alert.title} on ${alert.device ?: "an unnamed device"}. ${alert.detail.orEmpty()}".trimEnd())
    }

    private fun blankPng(width: Int, height: Int): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
}
