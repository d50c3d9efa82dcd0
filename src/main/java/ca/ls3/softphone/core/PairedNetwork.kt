package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * A paired network: its host, access token, optional company name and
 * whether the binding is [managed].
 */
@Serializable
data class PairedNetwork(
    val host: String,
    val token: String,
    val company: String = "",
    val managed: Boolean = false,
) {
    // Display label: company name when known, else the host as a fallback.
    val label: String get() = company.ifBlank { host }
}
