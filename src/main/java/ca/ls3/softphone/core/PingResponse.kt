/*
 * Serializable reply model; every field has a default, so missing keys decode as false or null.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class PingResponse(
    val ok: Boolean = false,
    val device: String? = null,
    val user: String? = null,
    val portal: String? = null,
)
