/*
 * Serializable request body holding a publish token, an external id and an optional user hash,
 * written under snake_case JSON keys.
 */
package ai.torletia.lili.core.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class IdentifyRequestDto(
    @SerialName("publish_token") val publishToken: String,
    @SerialName("external_id") val externalId: String,
    @SerialName("user_hash") val userHash: String? = null,
)
