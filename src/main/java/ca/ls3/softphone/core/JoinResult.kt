/*
 * Serializable join outcome; defaults let decoding fill any field the input omits.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class JoinResult(
    val state: String = "pending",
    val title: String = "",
    val company: String = "",
    val conversation: String = "",
)
