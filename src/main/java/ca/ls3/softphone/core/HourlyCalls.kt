/*
 * Serializable holder of labels, integer counts and QueueHours lists; absent fields decode as
 * empty.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class HourlyCalls(
    val labels: List<String> = emptyList(),
    val data: List<Int> = emptyList(),
    val queues: List<QueueHours> = emptyList(),
)
