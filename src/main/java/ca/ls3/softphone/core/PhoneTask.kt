/*
 * Holds one task as decoded from or encoded to JSON, where snake_case keys map to the Kotlin
 * properties and only id and title must be present.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults, so mine reads as true and givenByMe as false; dueOn, pinnedOn and
 * snoozedUntil stay raw strings with no date format checked.
 */
@Serializable
data class PhoneTask(
    val id: Int,
    val title: String,
    val notes: String? = null,
    val rank: Int? = null,
    val movement: Int? = null,
    val score: Int? = null,
    val why: String? = null,
    val effort: String? = null,
    @SerialName("due_on") val dueOn: String? = null,
    @SerialName("list_id") val listId: Int? = null,
    @SerialName("list_name") val listName: String? = null,
    @SerialName("pinned_on") val pinnedOn: String? = null,
    @SerialName("pin_order") val pinOrder: Int? = null,
    @SerialName("snoozed_until") val snoozedUntil: String? = null,
    @SerialName("given_by") val givenBy: String? = null,
    val person: TaskPerson? = null,
    val mine: Boolean = true,
    @SerialName("given_by_me") val givenByMe: Boolean = false,
)
