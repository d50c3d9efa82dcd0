package ca.ls3.softphone.core

import kotlinx.serialization.json.Json

/**
 * Fetches the outcome of a call via `GET /api/softphone/call-outcome?number=...&at=...`,
 * authenticated with the device token.
 */
class CallOutcomeClient(
    private val transport: ChatTransport,
    private val baseUrl: String,
    private val token: String,
) {

    /** The disposition for a call to [number] placed at [atSeconds] (epoch seconds). Throws on failure. */
    fun outcome(number: String, atSeconds: Long): CallOutcome {
        // Trimming trailing slashes avoids a doubled slash before the path.
        val url =
            "${baseUrl.trimEnd('/')}/api/softphone/call-outcome?number=${encode(number)}&at=$atSeconds"
        val body = transport.request("GET", url, null, token, TIMEOUT)
        return json.decodeFromString(CallOutcome.serializer(), body)
    }

    /** Percent-encode only what must be escaped in a query value (a `+` would otherwise read as a space). */
    private fun encode(raw: String): String = buildString {
        // Unreserved characters pass through; anything else becomes % plus its uppercase hex code,
        // so '+' (0x2B) becomes "%2B" and a space "%20".
        for (c in raw) if (c.isLetterOrDigit() || c == '-' || c == '_' || c == '.' || c == '~') append(c)
        else append('%').append(c.code.toString(16).uppercase().padStart(2, '0'))
    }

    private companion object {
        const val TIMEOUT = 8000

        /**
         * Extra response fields are ignored rather than failing the decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
