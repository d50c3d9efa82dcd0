/*
 * Serializable daily call totals, plus department rows and per-hour counts.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class DayCalls(
    val total: Int = 0,
    val answered: Int = 0,
    val missed: Int = 0,
    val departments: List<DayDepartment> = emptyList(),
    val hours: Map<String, Int> = emptyMap(),
) {
    /**
     * Largest hourly count, or 0 when hours is empty.
     */
    val busiest get() = hours.values.maxOrNull() ?: 0
}
