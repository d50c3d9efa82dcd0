/*
 * Serializable set of three device counts; each defaults to zero when absent from the input.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCounts(val total: Int = 0, val down: Int = 0, val pending: Int = 0)
