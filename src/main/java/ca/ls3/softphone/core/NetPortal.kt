package ca.ls3.softphone.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Stable identity for the "already announced" set: the portal alert id. */
fun NetAlert.seenKey(): Int = id

/**
 * This is kept apart from the client's parser. encodeDefaults writes default values so a stored
 * blob reads back the same.
 */
private val networksJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** The paired networks as one opaque JSON blob for [NetPortalStore.networksJson]. Default
 *  values are encoded too, so they survive the round trip. */
fun encodeNetworks(list: List<PairedNetwork>): String =
    networksJson.encodeToString(ListSerializer(PairedNetwork.serializer()), list)

/**
 * A blank or unreadable blob reads as no networks instead of failing.
 */
fun decodeNetworks(text: String): List<PairedNetwork> =
    if (text.isBlank()) emptyList()
    else runCatching { networksJson.decodeFromString(ListSerializer(PairedNetwork.serializer()), text) }.getOrDefault(emptyList())

/** The notification decision for one poll: which alerts are NEW (not yet seen and not
 *  acknowledged), which seen ids are no longer open and get forgotten, and the open ids. */
fun diffAlerts(open: List<NetAlert>, seen: Set<Int>): AlertDiff {
    // Example: open alerts 1 and 2 (with 2 acknowledged) and seen {3} give fresh [1], forgotten
    // {3} and open {1, 2}.
    val openIds = open.map { it.seenKey() }.toSet()
    val fresh = open.filter { it.seenKey() !in seen && !it.acknowledged }
    return AlertDiff(fresh, seen - openIds, openIds)
}
