/*
 * Sends JSON requests to the portal and downloads binary content, both over HttpURLConnection with
 * redirects off, an 8-second connect timeout and a read timeout the caller chooses. request reads
 * the reply from the input or error stream and then turns the status into a NetPortalException. A
 * 401 is flagged as unpaired and a 403 as forbidden. Any other non-2xx status gives a general
 * error, using the portal's own error text when reasonIn finds it. Every other failure is wrapped
 * as a NetPortalException naming the host, so callers handle one exception type.
 */
package ca.ls3.softphone.core

import java.net.HttpURLConnection
import java.net.URL

/** Desktop transport: [HttpURLConnection] that follows no redirects.  Reasons the portal
 *  gives in error replies are surfaced as the exception message. */
class JvmNetPortalTransport(
    private val version: String = "dev",
    private val platform: String = "jvm",
) : NetPortalTransport {

    override fun request(method: String, url: String, body: String?, token: String?, timeoutMs: Int): String {
        val http = URL(url).openConnection() as HttpURLConnection
        try {
            http.requestMethod = method
            // A 3xx reply is not followed and ends up in the non-2xx error branch.
            http.instanceFollowRedirects = false
            http.connectTimeout = CONNECT_TIMEOUT
            http.readTimeout = timeoutMs
            http.setRequestProperty("Accept", "application/json")
            http.setRequestProperty("User-Agent", "LS3Bridge/$version ($platform)")
            if (token != null) http.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                http.doOutput = true
                http.setRequestProperty("Content-Type", "application/json")
                http.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = http.responseCode
            val stream = if (code in 200..299) http.inputStream else http.errorStream
            // The error stream can be null. The text is then empty, reasonIn returns null and the
            // default message is used.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            when (code) {
                401 -> throw NetPortalException(
                    "The portal no longer recognises this device. It was probably unlinked — pair it again from Connected Devices.",
                    unlinked = true,
                )
                403 -> throw NetPortalException(
                    reasonIn(text) ?: "Your portal account is not allowed to do that. An operator can.",
                    forbidden = true,
                )
                // A 500 with body {"error":"Busy"} gives the message "Busy". Without that field
                // the message is "The portal answered 500."
                !in 200..299 -> throw NetPortalException(reasonIn(text) ?: "The portal answered $code.")
            }
            return text
        } catch (e: NetPortalException) {
            throw e
        } catch (e: Exception) {
            // A malformed URL that cannot give a host falls back to "the portal".
            val host = runCatching { URL(url).host }.getOrNull() ?: "the portal"
            throw NetPortalException("Could not reach $host: ${e.message ?: e::class.simpleName}")
        }
    }

    override fun requestBytes(url: String, token: String, timeoutMs: Int): ByteArray {
        val http = URL(url).openConnection() as HttpURLConnection
        try {
            http.instanceFollowRedirects = false
            http.connectTimeout = CONNECT_TIMEOUT
            http.readTimeout = timeoutMs
            http.setRequestProperty("User-Agent", "LS3Bridge/$version ($platform)")
            http.setRequestProperty("Authorization", "Bearer $token")
            // Only a 401 is singled out here. A 403 is reported like any other failed picture
            // load.
            when (val code = http.responseCode) {
                401 -> throw NetPortalException("The portal no longer recognises this device.", unlinked = true)
                !in 200..299 -> throw NetPortalException("The picture could not be loaded ($code).")
            }
            return http.inputStream.use { it.readBytes() }
        } catch (e: NetPortalException) {
            throw e
        } catch (e: Exception) {
            // The cause's message is dropped, so every transport failure reads the same.
            throw NetPortalException("The picture could not be loaded.")
        }
    }

    /**
     * Decodes the text as OkResponse with the shared NetPortalClient.json and takes its error
     * field. A parse failure or blank text yields null.
     */
    private fun reasonIn(text: String): String? = runCatching {
        NetPortalClient.json.decodeFromString(OkResponse.serializer(), text).error
    }.getOrNull()?.takeIf { it.isNotBlank() }

    private companion object {
        const val CONNECT_TIMEOUT = 8_000
    }
}
