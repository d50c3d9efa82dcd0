package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Network traffic graph data. Every field has a default, so missing JSON
 * fields decode to an empty graph; JSON names use snake_case.
 */
@Serializable
data class NetGraph(
    val points: List<List<Double>> = emptyList(),
    @SerialName("peak_in") val peakIn: Double = 0.0,
    @SerialName("peak_out") val peakOut: Double = 0.0,
    @SerialName("now_in") val nowIn: Double = 0.0,
    @SerialName("now_out") val nowOut: Double = 0.0,
    @SerialName("used_in_gb") val usedInGb: Double = 0.0,
    @SerialName("used_out_gb") val usedOutGb: Double = 0.0,
    val to: Long? = null,
)
