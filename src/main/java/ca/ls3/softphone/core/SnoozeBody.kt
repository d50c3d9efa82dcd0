/*
 * Serializable wrapper holding one until string for kotlinx.serialization to encode and decode.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
internal data class SnoozeBody(val until: String)
