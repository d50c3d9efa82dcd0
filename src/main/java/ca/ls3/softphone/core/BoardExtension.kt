/*
 * Serializable record of one extension's number, name, registration flag and status text.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to empty or false values.
 */
@Serializable data class BoardExtension(
    val number: String = "", val name: String = "",
    val registered: Boolean = false, val status: String = "")
