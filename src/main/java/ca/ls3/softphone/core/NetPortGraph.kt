package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * Pairs a NetPort with a NetGraph; omitting graph builds a new NetGraph() on each construction.
 */
@Serializable
data class NetPortGraph(val link: NetPort, val graph: NetGraph = NetGraph())
