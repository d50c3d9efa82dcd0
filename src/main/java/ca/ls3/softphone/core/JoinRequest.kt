/*
 * Serializable join request whose initials come only from name, not company.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequest(val id: String, val name: String, val company: String = "") {
    fun initials(): String = initialsOf(name)
}
