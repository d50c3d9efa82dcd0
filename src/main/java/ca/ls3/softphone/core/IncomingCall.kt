package ca.ls3.softphone.core

/**
 * Represents an incoming call.
 */
data class IncomingCall(
    val callId: Int,
    val callerName: String,
    val callerNumber: String,
    val company: String,
    val queue: String?,
    val displayCompany: String? = null,
    val customerUrl: String? = null,
    val adSource: String? = null,
)
