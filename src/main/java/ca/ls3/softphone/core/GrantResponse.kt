/*
 * A serializable result in which every field has a default, so JSON with any key missing still
 * decodes.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class GrantResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val company: String = "",
    val error: String? = null,
)
