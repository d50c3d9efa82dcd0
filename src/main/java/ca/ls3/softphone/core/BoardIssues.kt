/*
 * Serializable record of two counts and a BoardIssue list; absent fields decode to zero or empty.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class BoardIssues(
    val sorted: Int = 0,
    val more: Int = 0,
    val reasons: List<BoardIssue> = emptyList(),
)
