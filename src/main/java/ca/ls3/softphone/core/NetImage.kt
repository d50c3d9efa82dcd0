/*
 * Serializable image record; only id is required, other fields have defaults.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class NetImage(
    val id: Int,
    val caption: String = "",
    val room: String = "",
    val width: Int = 0,
    val height: Int = 0,
)
