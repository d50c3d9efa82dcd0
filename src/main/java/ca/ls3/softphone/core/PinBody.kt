package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * Private to this file; serializes as a single boolean field named on.
 */
@Serializable private data class PinBody(val on: Boolean)
