/*
 * Holds a host and a code together; equality compares both fields.
 */
package ca.ls3.softphone.core

data class PairingCode(val host: String, val code: String)
