/*
 * Holds a network's numeric id and a name, empty when missing from the input.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class NetRef(
    val id: Int,
    val name: String = "",
)
