/*
 * Serializable network record holding NetPlace entries and integer fields; only id lacks a
 * default.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class NetNetwork(
    val id: Int,
    val name: String = "",
    val locations: List<NetPlace> = emptyList(),
    val devices: Int = 0,
    val down: Int = 0,
    val alerts: Int = 0,
)
