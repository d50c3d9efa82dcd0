package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One missed call: caller = number, callerName may carry [Queue][Label] tags
 * (see parseQueueTag), time as sent by the server, wait in seconds.
 */
@Serializable
data class MissedCall(
    val uniqueid: String,
    val caller: String = "",
    @SerialName("caller_name") val callerName: String = "",
    val time: String = "",
    /** Seconds the caller waited. */
    val wait: Int = 0,
    val customers: List<BoardCustomer> = emptyList()
)
