package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * Serializes as a single boolean field named on.
 */
@Serializable internal data class PinBody(val on: Boolean)
