/*
 * Holds one network line's provider, addressing and support details as a plain record that
 * kotlinx.serialization reads and writes.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input lacking a key still decodes to an empty string or list,
 * and SerialName maps the snake_case keys.
 */
@Serializable
data class NetLine(
    val provider: String = "",
    val service: String = "",
    val speed: String = "",
    val circuit: String = "",
    @SerialName("support_phone") val supportPhone: String = "",
    val facility: String = "",
    @SerialName("public_ip") val publicIp: String = "",
    val block: String = "",
    val account: String = "",
    val contact: String = "",
    @SerialName("support_email") val supportEmail: String = "",
    @SerialName("support_url") val supportUrl: String = "",
    @SerialName("static_ips") val staticIps: List<String> = emptyList(),
)
