/*
 * Holds one emoji reaction with its count, defaulting to zero, and a mine flag.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class ChatReaction(val emoji: String, val count: Int = 0, val mine: Boolean = false)
