/*
 * Serializable tally of total, up, down and pending integers; any field missing when decoding
 * defaults to zero.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class NetCounts(
    val total: Int = 0,
    val up: Int = 0,
    val down: Int = 0,
    val pending: Int = 0,
)
