/*
 * Headers and any body go out first, then the status decides: 2xx returns the response text,
 * anything else throws ChatHttpError, and the connection is disconnected either way.
 */
package ca.ls3.softphone.core

import java.net.HttpURLConnection
import java.net.URL

/**
 * Real-network transport for the desktop target: one blocking call, small JSON bodies,
 * no streaming, no redirects followed. A non-2xx status throws [ChatHttpError] carrying
 * the server's error body when there is one, or "HTTP <status>" otherwise.
 *
 * Connect timeout is fixed (8s) regardless of [timeoutMs]; only the read timeout
 * follows the caller.
 */
class JvmChatTransport : ChatTransport {
    override fun request(method: String, url: String, body: String?, token: String?, timeoutMs: Int): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT
            // A timeoutMs of 0 means HttpURLConnection waits indefinitely for data.
            connection.readTimeout = timeoutMs
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                // doOutput must be set before outputStream is opened, and only requests with a
                // body turn it on.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Since redirects are not followed, a 3xx status also lands here and throws.
            if (status !in 200..299) {
                val detail = runCatching {
                    // errorStream can be null when the server sent no body; that and a failed read
                    // both yield blank text, turning a 404 into "HTTP 404".
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use(java.io.BufferedReader::readText).orEmpty()
                }.getOrDefault("")
                throw ChatHttpError(status, detail.ifBlank { "HTTP $status" })
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: ChatHttpError) {
            throw e
        } catch (e: Exception) {
            // Connection refused/timeout/DNS: no response exists, so report status 0
            // with the exception's message.
            throw ChatHttpError(0, e.message ?: e.toString())
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        // Fixed connect timeout; the read timeout comes from the caller.
        const val CONNECT_TIMEOUT = 8_000
    }
}
