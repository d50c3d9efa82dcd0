package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body for creating a task; serialized with the 'due_on' / 'list_id' field names. */
@Serializable
internal data class NewTask(
    val title: String,
    val notes: String? = null,
    @SerialName("due_on") val dueOn: String? = null,
    @SerialName("list_id") val listId: Int? = null,
)
