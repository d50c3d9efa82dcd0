/*
 * Serializable reply carrying a success flag, text, tool names, proposals and an optional error.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent.
 */
@Serializable
data class AskResponse(
    val ok: Boolean = false,
    val text: String = "",
    val tools: List<String> = emptyList(),
    val proposed: List<Proposal> = emptyList(),
    val error: String? = null,
)
