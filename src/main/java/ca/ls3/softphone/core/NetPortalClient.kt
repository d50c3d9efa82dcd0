package ca.ls3.softphone.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** The mobile client for one LS3 Net portal. */
class NetPortalClient(private val transport: NetPortalTransport) {

    /** Redeem a pairing code with the portal. */
    @Throws(NetPortalException::class)
    fun pair(host: String, code: String, deviceName: String, platform: String): PairResponse {
        // flatJson escapes quotes and newlines in the user-typed device name.
        val body = flatJson("code" to code, "name" to deviceName, "platform" to platform)
        return decode(PairResponse.serializer(), call(host, "POST", "/api/v1/pair", body))
    }

    @Throws(NetPortalException::class)
    fun ping(host: String, token: String): PingResponse =
        decode(PingResponse.serializer(), call(host, "GET", "/api/v1/ping", token = token))

    @Throws(NetPortalException::class)
    fun alerts(host: String, token: String): AlertsResponse =
        decode(AlertsResponse.serializer(), call(host, "GET", "/api/v1/alerts", token = token))

    /** Acknowledge an alert. True once the portal confirms. */
    @Throws(NetPortalException::class)
    fun acknowledge(host: String, token: String, alertId: Int, note: String = ""): Boolean =
        decode(
            OkResponse.serializer(),
            call(host, "POST", "/api/v1/alerts/$alertId/ack", body = flatJson("note" to note), token = token),
        ).ok

    /** Exchange a grant ticket (e.g. from a scanned pairing QR) for this device's own session. */
    @Throws(NetPortalException::class)
    fun grant(host: String, ticket: String, deviceName: String, platform: String): GrantResponse =
        decode(
            GrantResponse.serializer(),
            call(host, "POST", "/api/v1/grant", body = flatJson("ticket" to ticket, "name" to deviceName, "platform" to platform)),
        )

    /** The networks this portal serves. */
    @Throws(NetPortalException::class)
    fun networks(host: String, token: String): NetworksResponse =
        decode(NetworksResponse.serializer(), call(host, "GET", "/api/v1/networks", token = token))

    @Throws(NetPortalException::class)
    fun dashboard(host: String, token: String, facilityId: Int, range: String): NetDashboard =
        decode(
            NetDashboard.serializer(),
            call(host, "GET", "/api/v1/locations/$facilityId/dashboard?range=$range", token = token),
        )

    @Throws(NetPortalException::class)
    fun location(host: String, token: String, id: Int): LocationResponse =
        decode(LocationResponse.serializer(), call(host, "GET", "/api/v1/locations/$id", token = token))

    /** Raw bytes of a served image (or its thumbnail), fetched with the bearer token. */
    @Throws(NetPortalException::class)
    fun image(host: String, token: String, id: Int, thumb: Boolean): ByteArray {
        // image builds its URL without call, so it repeats the host check itself.
        if (!validHost(host)) throw NetPortalException("\"$host\" is not a valid portal address.")
        return transport.requestBytes(
            "https://$host/api/v1/images/$id${if (thumb) "?thumb=1" else ""}",
            token,
            timeoutMs = TIMEOUT_MS,
        )
    }

    /** Ask the portal a question from the phone.
     *
     *  With [alertId] (> 0) the question is tied to that alert; without, it is freeform.
     *  Answers can take long, so this call gets a five-minute budget. */
    @Throws(NetPortalException::class)
    fun ask(host: String, token: String, prompt: String, alertId: Int): AskResponse {
        val body = buildJsonObject {
            put("prompt", JsonPrimitive(prompt))
            // alert_id is left out for zero or negative ids, which makes the question freeform.
            if (alertId > 0) put("alert_id", JsonPrimitive(alertId))
        }.toString()
        return decode(
            AskResponse.serializer(),
            call(host, "POST", "/api/v1/ask", body = body, token = token, timeoutMs = 300_000),
        )
    }

    /** Hand the portal this device's push [kind] and [target]; the core only forwards them. */
    @Throws(NetPortalException::class)
    fun registerPush(host: String, token: String, kind: String, target: String) {
        // The response body is ignored. Only a failure thrown by the transport reaches the caller.
        call(
            host,
            "POST",
            "/api/v1/devices/push",
            body = flatJson("push_kind" to kind, "push_target" to target),
            token = token,
        )
    }

    /** Ask the portal to send this device one test push now. Returns "" on success, or the
     *  portal's own reason (or a generic one) otherwise. */
    fun testPush(host: String, token: String): String {
        val out = decode(
            OkResponse.serializer(),
            call(host, "POST", "/api/v1/devices/push/test", token = token),
        )
        // A failed result without its own error text falls back to the generic message.
        return if (out.ok) "" else out.error ?: "The portal could not send it."
    }

    @Throws(NetPortalException::class)
    private fun call(
        host: String,
        method: String,
        path: String,
        body: String? = null,
        token: String? = null,
        timeoutMs: Int = TIMEOUT_MS,
    ): String {
        // Every request passes this check and is always sent over https, so an invalid host never
        // reaches the transport.
        if (!validHost(host)) throw NetPortalException("\"$host\" is not a valid portal address.")
        return transport.request(method, "https://$host$path", body, token, timeoutMs)
    }

    @Throws(NetPortalException::class)
    private fun <T> decode(serializer: KSerializer<T>, text: String): T = try {
        // Malformed JSON and a missing required field both surface as this one readable message.
        json.decodeFromString(serializer, text)
    } catch (e: Exception) {
        throw NetPortalException("The portal sent something this app could not read.")
    }

    companion object {
        /**
         * This is the budget for every call that doesn't pass its own. ask uses 300_000, which is
         * five minutes.
         */
        private const val TIMEOUT_MS = 15_000

        /**
         * Unknown response fields are ignored so that portal additions don't break decoding.
         * Lenient parsing also accepts loosely formatted JSON such as unquoted strings.
         */
        internal val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

        // Letters/digits/dots/hyphens + optional port; never a path or userinfo, so the https
        // base URL can't be redirected elsewhere by a poisoned host string.
        private val HOST_PATTERN = Regex(
            "^(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*(:[0-9]{1,5})?$",
        )

        /**
         * Example: "portal.example.com:8443" passes, while "user@host", "host/path", a bracketed
         * IPv6 address and anything over 253 characters fail. Each label is 1 to 63 characters and
         * can't start or end with a hyphen.
         */
        fun validHost(host: String): Boolean = HOST_PATTERN.matches(host)

        /** Read an `ls3net://pair?host=…&code=…` payload (QR scan / paste). */
        fun parsePairingPayload(raw: String): PairingCode? {
            val trimmed = raw.trim()
            if (!trimmed.startsWith("ls3net://pair", ignoreCase = true)) return null
            // With no '?', the query is empty, so host and code are both missing and null is
            // returned.
            val query = trimmed.substringAfter('?', "")
            // A field without '=' has an empty key and is dropped. A repeated key keeps its last
            // value.
            val fields = query.split('&').mapNotNull { pair ->
                val key = pair.substringBefore('=', "")
                val value = pair.substringAfter('=', "")
                if (key.isEmpty()) null else key to percentDecode(value)
            }.toMap()
            val host = (fields["host"] ?: "")
                .removePrefix("https://")
                .removePrefix("http://")
                .trimEnd('/')
            val code = fields["code"] ?: ""
            // Both a valid host and a non-empty code are required. Anything else is not a pairing
            // payload.
            return if (validHost(host) && code.isNotEmpty()) PairingCode(host, code) else null
        }

        /** Minimal x-www-form-urlencoded value decoding (pure Kotlin). Decodes `%XX`
         *  byte runs as UTF-8 so non-ASCII survives; malformed `%` sequences pass through. */
        internal fun percentDecode(s: String): String {
            // With nothing to decode, the input is returned as is.
            if ('%' !in s && '+' !in s) return s
            val out = StringBuilder(s.length)
            val bytes = ArrayList<Byte>()
            // Consecutive %XX bytes are gathered and decoded together, so a multi-byte UTF-8
            // character such as %C3%A9 becomes one é. Invalid byte runs become replacement
            // characters.
            fun flush() {
                if (bytes.isNotEmpty()) {
                    out.append(bytes.toByteArray().decodeToString())
                    bytes.clear()
                }
            }
            var i = 0
            while (i < s.length) {
                val c = s[i]
                when {
                    c == '+' -> {
                        flush(); out.append(' '); i++
                    }
                    // A '%' is read as an escape only when two characters follow it. Otherwise, or
                    // when they aren't hex, the '%' is kept literally.
                    c == '%' && i + 2 < s.length -> {
                        val hex = s.substring(i + 1, i + 3)
                        val v = hex.toIntOrNull(16)
                        if (v != null) {
                            bytes.add(v.toByte()); i += 3
                        } else {
                            flush(); out.append(c); i++
                        }
                    }
                    else -> {
                        flush(); out.append(c); i++
                    }
                }
            }
            flush()
            return out.toString()
        }

        /** A flat JSON object from string fields, encoded by kotlinx.serialization so quotes and
         *  newlines in values are escaped correctly. */
        private fun flatJson(vararg fields: Pair<String, String>): String =
            json.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                fields.toMap(),
            )
    }
}
