/*
 * Describes one network device record read by kotlinx.serialization, which maps the JSON keys
 * os_version and last_seen onto camelCase properties.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present; a missing string key decodes as empty, alerts as zero and lastSeen as
 * null.
 */
@Serializable
data class NetDevice(
    val id: Int,
    val name: String = "",
    val vendor: String = "",
    val model: String = "",
    val serial: String = "",
    @SerialName("os_version") val osVersion: String = "",
    val uptime: String = "",
    val room: String = "",
    val status: String = "",
    val notes: String = "",
    @SerialName("last_seen") val lastSeen: String? = null,
    val alerts: Int = 0,
)
