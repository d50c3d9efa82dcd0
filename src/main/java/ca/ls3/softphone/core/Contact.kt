package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/** A saved contact: a name for a number. */
@Serializable
data class Contact(val name: String, val number: String)
