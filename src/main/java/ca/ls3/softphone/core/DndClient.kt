package ca.ls3.softphone.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Client for the remote do-not-disturb setting.
 *
 * `GET/POST {baseUrl}/api/softphone/dnd {"all":bool}`, authorised with [token]
 * and sent through [transport].
 */
class DndClient(
    private val transport: ChatTransport,
    private val baseUrl: String,
    private val token: String,
) {
    /**
     * A reply without "all" decodes as false (off).
     */
    @Serializable
    private data class State(val all: Boolean = false)

    /** Current do-not-disturb state. */
    fun all(): Boolean =
        json.decodeFromString<State>(
            transport.request("GET", url(), null, token, TIMEOUT),
        ).all

    /** Sets do-not-disturb; returns the state the server reports back. */
    fun setAll(on: Boolean): Boolean =
        json.decodeFromString<State>(
            transport.request("POST", url(), """{"all":$on}""", token, TIMEOUT),
        ).all

    /**
     * Trimming gives exactly one slash: "base/" and "base" both yield "base/api/softphone/dnd".
     */
    private fun url(): String = baseUrl.trimEnd('/') + "/api/softphone/dnd"

    private companion object {
        const val TIMEOUT = 8000
        /**
         * Unknown keys are ignored so extra server fields don't fail decoding.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
