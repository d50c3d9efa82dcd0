/*
 * Pairs a reason name with a call count; missing fields decode as empty and zero.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class CallerReason(
    val name: String = "",
    val calls: Int = 0,
)
