/* The replacement server's seed data (stubs/seed.json): who exists and what happened today. */
package stubs.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Seed(
    val company: SeedCompany,
    val people: List<SeedPerson>,
    val departments: List<SeedDepartment> = emptyList(),
    val groups: List<SeedGroup> = emptyList(),
    val calls: List<SeedCall> = emptyList(),
)

@Serializable data class SeedCompany(val id: Int, val name: String)

@Serializable
data class SeedPerson(val id: Int, val extension: String, val password: String, val name: String, val department: String = "")

@Serializable data class SeedDepartment(val name: String, val line: String = "")

/** A group that people can join by [code]; with [requests], joining waits for an admin. */
@Serializable
data class SeedGroup(val code: String, val title: String, val admins: List<String>, val requests: Boolean = false)

/** One of today's calls; [time] is the local time of day it came in. */
@Serializable
data class SeedCall(
    val time: String,
    val number: String,
    val name: String = "",
    val department: String = "",
    val answered: Boolean = false,
    val extension: String? = null,
    @SerialName("answered_by") val answeredBy: String? = null,
    val seconds: Int = 0,
    val reason: String = "",
    val uniqueid: String = "",
)
