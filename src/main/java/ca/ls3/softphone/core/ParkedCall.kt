package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A parked call. */
@Serializable
data class ParkedCall(
    val slot: String = "",
    val caller: String = "",
    @SerialName("caller_name") val callerName: String = "",
    @SerialName("parked_by") val parkedBy: String = "",
    val duration: Int = 0,
)
