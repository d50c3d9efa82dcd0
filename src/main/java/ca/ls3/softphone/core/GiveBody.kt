/*
 * A serializable body holding one integer id, encoded in JSON under the key "person_id".
 */
package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GiveBody(@SerialName("person_id") val personId: Int)
