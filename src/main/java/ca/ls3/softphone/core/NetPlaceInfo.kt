/*
 * Holds one place record for serialization: a required id plus address, network and note fields
 * that default to empty or zero.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; networkId uses the serialized name network_id.
 */
@Serializable
data class NetPlaceInfo(
    val id: Int,
    val label: String = "",
    val street: String = "",
    val city: String = "",
    val region: String = "",
    val network: String = "",
    @SerialName("network_id") val networkId: Int = 0,
    val notes: String = "",
)
