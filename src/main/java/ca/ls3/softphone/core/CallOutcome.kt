package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The disposition for a call (`/api/softphone/call-outcome`): who, if anyone, answered it.
 *
 * [answeredBy] is null when nobody answered. Every field is optional on the wire.
 */
@Serializable
data class CallOutcome(
    @SerialName("answered_by") val answeredBy: String? = null,
    val extension: String? = null,
    val live: Boolean = false,
)
