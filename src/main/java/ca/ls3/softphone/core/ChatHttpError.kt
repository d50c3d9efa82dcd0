/*
 * An exception that carries a numeric status code alongside its message.
 */
package ca.ls3.softphone.core

class ChatHttpError(val status: Int, message: String) : Exception(message)
