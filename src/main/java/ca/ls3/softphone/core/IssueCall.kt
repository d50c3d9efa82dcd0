/*
 * Serializable record of one call issue; every field has a default, so absent keys still decode.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class IssueCall(
    val uniqueid: String = "",
    val time: String = "",
    val caller: String = "",
    val agent: String = "",
    val category: String = "",
    val summary: String = "",
    val resolution: Int? = null,
)
