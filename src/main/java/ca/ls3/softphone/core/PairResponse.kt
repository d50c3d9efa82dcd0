/*
 * Holds a decoded response with an ok flag, token, device id, portal and error text.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys still decode; "device_id" maps to deviceId.
 */
@Serializable
data class PairResponse(
    val ok: Boolean = false,
    val token: String? = null,
    @SerialName("device_id") val deviceId: Int? = null,
    val portal: String? = null,
    val error: String? = null,
)
