/*
 * Carries a company name and a network list, both empty when absent.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class NetworksResponse(
    val company: String = "",
    val networks: List<NetNetwork> = emptyList(),
)
