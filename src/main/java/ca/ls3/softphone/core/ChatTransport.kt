package ca.ls3.softphone.core

/**
 * How chat HTTP requests are sent.
 */
fun interface ChatTransport {
    /** Returns the response body. */
    fun request(method: String, url: String, body: String?, token: String?, timeoutMs: Int): String
}
