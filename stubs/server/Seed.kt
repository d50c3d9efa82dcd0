/* The replacement server's seed data (stubs/seed.json): who exists and what happened today. */
package stubs.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ca.ls3.softphone.core.ActiveCall
import ca.ls3.softphone.core.BoardExtension
import ca.ls3.softphone.core.NamedList
import ca.ls3.softphone.core.NetAlert
import ca.ls3.softphone.core.NetDevice
import ca.ls3.softphone.core.NetImage
import ca.ls3.softphone.core.NetPlaceInfo
import ca.ls3.softphone.core.ParkedCall
import ca.ls3.softphone.core.QueuedCall

@Serializable
data class Seed(
    val company: SeedCompany,
    val people: List<SeedPerson>,
    val departments: List<SeedDepartment> = emptyList(),
    val groups: List<SeedGroup> = emptyList(),
    val calls: List<SeedCall> = emptyList(),
    val tasks: List<SeedTask> = emptyList(),
    val lists: List<NamedList> = emptyList(),
    val board: SeedBoard? = null,
    val portal: SeedPortal? = null,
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

/** A task of person [owner]'s, on named list [list] when given. */
@Serializable
data class SeedTask(
    val id: Int,
    val owner: Int,
    val title: String,
    val notes: String? = null,
    @SerialName("due_on") val dueOn: String? = null,
    val list: Int? = null,
)

/** What the PBX monitor would show on the board right now. */
@Serializable
data class SeedBoard(
    val queued: List<QueuedCall> = emptyList(),
    val active: List<ActiveCall> = emptyList(),
    val parked: List<ParkedCall> = emptyList(),
    val extensions: List<BoardExtension> = emptyList(),
)

/** The Net portal: its one-use pairing codes and grant tickets, its networks and open alerts. */
@Serializable
data class SeedPortal(
    val name: String,
    val codes: List<SeedPass> = emptyList(),
    val tickets: List<SeedPass> = emptyList(),
    val networks: List<SeedNetwork> = emptyList(),
    val alerts: List<NetAlert> = emptyList(),
)

/** A pairing code or grant ticket for [user]; only an [operator] may acknowledge alerts. */
@Serializable
data class SeedPass(val code: String, val user: String, val operator: Boolean = false, val company: String = "")

@Serializable
data class SeedNetwork(val id: Int, val name: String, val locations: List<SeedLocation> = emptyList())

@Serializable
data class SeedLocation(
    val id: Int,
    val label: String,
    val street: String = "",
    val city: String = "",
    val region: String = "",
    val notes: String = "",
    val devices: List<NetDevice> = emptyList(),
    val images: List<NetImage> = emptyList(),
) {
    fun info() = NetPlaceInfo(id, label, street, city, region, notes = notes)
}
