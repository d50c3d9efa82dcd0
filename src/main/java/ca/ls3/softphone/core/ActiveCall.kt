/*
 * Serializable call snapshot; every field has a default, so decoding tolerates missing keys.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class ActiveCall(
    val sip: String = "",
    val name: String = "",
    val other: String? = null,
    val direction: String = "",
    val duration: Int = 0,
    val customers: List<BoardCustomer> = emptyList(),
)
