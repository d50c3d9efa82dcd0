package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/** Ok/error envelope. */
@Serializable
data class OkResponse(
    val ok: Boolean = false,
    val error: String? = null,
)
