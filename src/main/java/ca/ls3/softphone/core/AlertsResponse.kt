package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/** The portal's open alerts. */
@Serializable
data class AlertsResponse(
    val alerts: List<NetAlert> = emptyList(),
)
