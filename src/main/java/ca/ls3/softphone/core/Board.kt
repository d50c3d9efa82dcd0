/*
 * Board data as kotlinx.serialization decodes it, with the JSON key updated_at mapped to
 * updatedAt.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes into a Board.
 */
@Serializable
data class Board(
    val board: Boolean = false,
    val company: TaskCompany? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    val blocks: BoardBlocks = BoardBlocks(),
)
