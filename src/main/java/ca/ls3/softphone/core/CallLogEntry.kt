package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/** One call-history record. */
@Serializable
data class CallLogEntry(
    val timestamp: Long,
    val direction: String,
    val name: String,
    val number: String,
    val answered: Boolean,
    val durationSec: Int,
    val queue: String? = null,
    val company: String? = null,
    val customerUrl: String? = null,
    val adSource: String? = null,
    val answeredBy: String? = null,
)
