/*
 * A plain pair of account and company strings; unlike Board, it carries no serialization
 * annotation.
 */
package ca.ls3.softphone.core

data class BoardAccount(val account: String, val company: String)
