/*
 * Serializable single-field body carrying a name, visible within this module.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
internal data class ListBody(val name: String)
