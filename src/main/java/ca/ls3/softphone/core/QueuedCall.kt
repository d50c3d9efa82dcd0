/*
 * Carries one queued call's data for kotlinx.serialization; every property has a default, so
 * absent keys decode to empty or zero.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QueuedCall(
    val caller: String = "",
    @SerialName("caller_name") val callerName: String = "",
    val queue: String = "",
    val position: Int = 0,
    val wait: Int = 0,
    val customers: List<BoardCustomer> = emptyList(),
)
