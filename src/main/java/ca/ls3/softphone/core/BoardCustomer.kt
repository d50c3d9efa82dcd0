/*
 * Holds a customer's name and an optional URL that may be null.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is absent.
 */
@Serializable
data class BoardCustomer(
    val name: String = "",
    val url: String? = null,
)
