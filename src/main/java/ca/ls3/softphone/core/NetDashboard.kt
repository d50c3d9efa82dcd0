/*
 * Models one network's dashboard snapshot for kotlinx serialization; only network is required, and
 * other keys fall back to their defaults when absent.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * reachable7d is read and written under the key reachable_7d; every other key matches its property
 * name.
 */
@Serializable
data class NetDashboard(
    val network: NetRef,
    val range: String = "24h",
    val online: Boolean? = null,
    val internet: List<NetLine> = emptyList(),
    val link: NetPort? = null,
    val graph: NetGraph = NetGraph(),
    val graphs: List<NetPortGraph> = emptyList(),
    val devices: NetCounts = NetCounts(),
    val alerts: Int = 0,
    @SerialName("reachable_7d") val reachable7d: Double? = null,
    val facility: NetRef? = null,
    val busiest: List<NetPort> = emptyList(),
)
