/*
 * Holds a task's editable fields for serialization, mapping dueOn and listId to the JSON keys
 * due_on and list_id.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TaskEdit(
    val title: String,
    val notes: String?,
    @SerialName("due_on") val dueOn: String?,
    @SerialName("list_id") val listId: Int?,
)
