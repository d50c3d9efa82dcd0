package ca.ls3.softphone.core

/** The one seam the portal client needs from its host: an HTTP call that either returns
 *  the response body text or throws [NetPortalException]. */
fun interface NetPortalTransport {
    /** [url] is a full https URL; [token] is the bearer (null for pair/grant). */
    fun request(method: String, url: String, body: String?, token: String?, timeoutMs: Int): String

    /** Fetch a binary resource from the portal. The default throws [NetPortalException];
     *  transports that can serve binaries override it. */
    fun requestBytes(url: String, token: String, timeoutMs: Int): ByteArray =
        throw NetPortalException("Pictures cannot be shown on this device yet.")
}
