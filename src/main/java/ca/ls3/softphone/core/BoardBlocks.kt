package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * Aggregated payload for the board. Every block is optional and defaults to null.
 */
@Serializable
data class BoardBlocks(
    val stats: BoardStats? = null,
    val queued: List<QueuedCall>? = null,
    val active: List<ActiveCall>? = null,
    val missed: List<MissedCall>? = null,
    val today: HourlyCalls? = null,
    val extensions: List<BoardExtension>? = null,
    val parked: List<ParkedCall>? = null,
    val issues: BoardIssues? = null,
    val callers: List<BoardCaller>? = null,
)
