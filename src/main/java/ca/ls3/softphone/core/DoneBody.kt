/*
 * Serializable body with a single required done flag, so decoding fails when the flag is missing.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
internal data class DoneBody(val done: Boolean)
