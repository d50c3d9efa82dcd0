/*
 * Serializable record pairing a name with a call count, a usual value and a spike flag.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding fill any absent field with empty, zero or false.
 */
@Serializable data class BoardIssue(
    val name: String = "", val calls: Int = 0, val usual: Double = 0.0, val spike: Boolean = false)
