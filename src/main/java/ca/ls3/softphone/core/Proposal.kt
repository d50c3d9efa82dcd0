/*
 * Serializable record whose id must be present when decoding, while the text fields default to
 * empty.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class Proposal(
    val id: Int,
    val title: String = "",
    val risk: String = "",
    val status: String = "",
)
