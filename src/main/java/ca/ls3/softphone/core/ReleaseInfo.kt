/*
 * Serializable release record; each field has a default, so decoding tolerates omitted keys.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseInfo(
  val version: String = "",
  val file: String = "",
  val md5: String = "",
  val bytes: Long = 0,
  val notes: String = "",
)
