package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/** Firma powiązana z zadaniem. */
@Serializable
data class TaskCompany(val id: Int, val name: String? = null)
