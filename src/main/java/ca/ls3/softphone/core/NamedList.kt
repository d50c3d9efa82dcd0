/*
 * Serializable record of a required id, with name and open taking their defaults when absent from
 * decoded input.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class NamedList(
    val id: Int,
    val name: String = "",
    val open: Int = 0,
)
