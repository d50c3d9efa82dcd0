/*
 * Serializable payload pairing one place with its devices and images; both lists default to empty
 * when absent.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class LocationResponse(
    val location: NetPlaceInfo,
    val devices: List<NetDevice> = emptyList(),
    val images: List<NetImage> = emptyList(),
)
