package ca.ls3.softphone.core

/**
 * HTTP client for the monitor dashboard endpoints the softphone uses.
 */
class DashboardClient(
    private val transport: ChatTransport,
    private val baseUrl: String,
    private val token: String
) {
    /** The board snapshot. A monitor that answers 404 yields a [Board] with `board = false`. */
    @Throws(ChatHttpError::class)
    fun board(): Board {
        return try {
            // Only board() maps 404 to a result; issues, callers and ack let a 404 propagate.
            parseBoard(transport.request("GET", "${base()}/api/softphone/dashboard", body = null, token = token, timeoutMs = TIMEOUT))
        } catch (e: ChatHttpError) {
            // An older monitor without the board answers 404 here.
            if (e.status == 404) Board(board = false) else throw e
        }
    }

    /**
     * The issue list for [range], optionally narrowed by [reason]. Read-only.
     */
    fun issues(range: String, reason: String? = null): IssuesReport {
        // reason is appended only when non-null, so range "7d" alone gives "?range=7d".
        val r = "?range=${percentEncode(range)}${reason?.let { "&reason=${percentEncode(it)}" } ?: ""}"
        return boardJson.decodeFromString(
            IssuesReport.serializer(),
            transport.request("GET", "${base()}/api/softphone/issues$r", body = null, token = token, timeoutMs = TIMEOUT)
        )
    }

    /**
     * The caller groups for [range], or, when [number] is given, that one group's detail. Read-only.
     */
    fun callers(range: String, number: String? = null): CallersReport {
        val r = "?range=${percentEncode(range)}${number?.let { "&number=${percentEncode(it)}" } ?: ""}"
        return boardJson.decodeFromString(
            CallersReport.serializer(),
            transport.request("GET", "${base()}/api/softphone/callers$r", body = null, token = token, timeoutMs = TIMEOUT)
        )
    }

    /**
     * Acknowledges one missed call. [uniqueid] must be non-empty and made only of digits and dots.
     */
    fun ack(uniqueid: String) {
        // uniqueid goes into the path without encoding, so only digits and dots pass; anything
        // else never reaches the transport.
        if (uniqueid.isNotEmpty() && uniqueid.all { it.isDigit() || it == '.' }) {
            transport.request("POST", "${base()}/api/softphone/missed/$uniqueid/ack", body = "{}", token = token, timeoutMs = TIMEOUT)
            return
        }
        // A rejected id raises the same error type as an HTTP failure, with status 404.
        throw ChatHttpError(404, "Not a call id")
    }

    private fun base(): String = baseUrl.trimEnd('/')

    private companion object {
        /** Request timeout in milliseconds. */
        const val TIMEOUT = 15000
    }
}
