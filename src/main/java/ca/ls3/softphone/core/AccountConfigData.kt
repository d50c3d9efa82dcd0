/*
 * Holds one account's connection settings; port defaults to 5073 unless given.
 */
package ca.ls3.softphone.core

data class AccountConfigData(
    val label: String,
    val server: String,
    val port: Int = 5073,
    val extension: String,
    val password: String,
)
