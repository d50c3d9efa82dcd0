package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/** One queue's hourly series, read against [HourlyCalls.labels]. */
@Serializable
data class QueueHours(
    val name: String = "",
    val data: List<Int> = emptyList(),
)
