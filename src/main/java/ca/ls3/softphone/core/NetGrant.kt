package ca.ls3.softphone.core

/**
 * Access data for the network graph: the [host] and [company] it belongs to
 * and the [ticket] that grants access.
 */
data class NetGrant(
    val host: String,
    val company: String,
    val ticket: String,
)
