package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Phone view of a person's tasks.
 */
@Serializable
data class TaskList(
    val person: String = "",
    val objective: String? = null,
    @SerialName("objective_label")
    val objectiveLabel: String? = null,
    val tasks: List<PhoneTask> = emptyList(),
    val api: Int? = null,
    val today: String? = null,
)
