/*
 * Serializable saved account settings, with port defaulting to 5073 and enabled to true; toConfig
 * passes on only label, server, port, extension and password, leaving out enabled and the ringtone
 * fields.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class StoredAccount(
    val label: String,
    val server: String,
    val port: Int = 5073,
    val extension: String,
    val password: String,
    val enabled: Boolean = true,
    val ringtoneUri: String? = null,
    val ringtoneName: String? = null,
) {
    fun toConfig() = AccountConfigData(label, server, port, extension, password)
}
