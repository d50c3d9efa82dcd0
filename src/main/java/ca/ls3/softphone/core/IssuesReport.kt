package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/** Issues report; [reason] and [calls] are null unless set. */
@Serializable
data class IssuesReport(
    val range: String = "today",
    val sorted: Int = 0,
    val reasons: List<BoardIssue> = emptyList(),
    val reason: String? = null,
    val calls: List<IssueCall>? = null,
)
