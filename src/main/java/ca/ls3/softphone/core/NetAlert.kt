/*
 * Holds one network alert decoded with kotlinx.serialization, with snake_case JSON keys mapped to
 * camelCase properties; every field but id has a default, so absent keys decode to it, and
 * portalHost always gets its empty default on decode.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class NetAlert(
    val id: Int,
    val severity: String = "warning",
    val title: String = "",
    val detail: String? = null,
    val device: String? = null,
    @SerialName("device_id") val deviceId: Int? = null,
    val since: String? = null,
    val acknowledged: Boolean = false,
    val company: String = "",
    /** Not part of the serialized form. */
    @Transient val portalHost: String = "",
    @SerialName("acked_by") val ackedBy: String = "",
    val note: String = "",
    @SerialName("network_id") val networkId: Int? = null,
) {
    /**
     * The match is exact and case-sensitive, so "Critical" or the default "warning" yields false.
     */
    val isCritical: Boolean get() = severity == "critical"
}
