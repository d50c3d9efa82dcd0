package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Network ──
@Serializable
data class NetPort(
    val device: String = "",
    val port: String = "",
    val description: String = "",
    val speed: String = "",
    val marked: Boolean = false,
    @SerialName("in_mbps") val inMbps: Double = 0.0,
    @SerialName("out_mbps") val outMbps: Double = 0.0,
    @SerialName("peak_in_mbps") val peakIn: Double = 0.0,
    @SerialName("peak_out_mbps") val peakOut: Double = 0.0,
)
