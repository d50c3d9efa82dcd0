/*
 * Holds a place's id, label, address and four integer counts as serializable data.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; absent fields take empty text or zero.
 */
@Serializable
data class NetPlace(
    val id: Int,
    val label: String = "",
    val street: String = "",
    val city: String = "",
    val images: Int = 0,
    val devices: Int = 0,
    val down: Int = 0,
    val pending: Int = 0,
)
