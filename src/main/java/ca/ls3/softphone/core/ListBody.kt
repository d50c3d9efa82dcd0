/*
 * Serializable single-field body carrying a name, visible only in this file.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
private data class ListBody(val name: String)
