/*
 * Holds one call record: its time, whether it was reached, state, agent, reason and summary.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class CallerCall(
    val time: String = "",
    val reached: Boolean = false,
    val state: String = "",
    val agent: String = "",
    val reason: String = "",
    val summary: String = "",
)
