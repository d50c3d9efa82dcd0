/*
 * Serializable person record where name and open may be omitted when decoding.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * Absent name decodes to an empty string, and absent open decodes to null.
 */
@Serializable data class TaskPerson(val id: Int, val name: String = "", val open: Int? = null)
