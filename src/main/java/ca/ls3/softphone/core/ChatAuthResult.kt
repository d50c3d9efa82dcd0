package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Résultat de l'authentification chat : jeton + identité (société, extension, nom affiché). */
@Serializable
data class ChatAuthResult(
    val token: String,
    @SerialName("company_id") val companyId: Int,
    val extension: String,
    @SerialName("display_name") val displayName: String = "",
)
