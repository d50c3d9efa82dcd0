/*
 * Serializable call and answered counts for one department; only name lacks a default.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class DayDepartment(
    val name: String,
    val line: String = "",
    val calls: Int = 0,
    val answered: Int = 0,
)
