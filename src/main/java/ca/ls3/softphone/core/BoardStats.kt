/*
 * Decodes a JSON object of board counters with kotlinx.serialization, mapping snake_case keys onto
 * camelCase properties.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so a key missing from the JSON still decodes and
 * leaves that count null.
 */
@Serializable
data class BoardStats(
    val waiting: Int? = null,
    @SerialName("longest_wait") val longestWait: Int? = null,
    val online: Int? = null,
    @SerialName("total_extensions") val totalExtensions: Int? = null,
    @SerialName("on_calls") val onCalls: Int? = null,
    val missed: Int? = null,
    @SerialName("today_calls") val todayCalls: Int? = null,
    val parked: Int? = null,
)
