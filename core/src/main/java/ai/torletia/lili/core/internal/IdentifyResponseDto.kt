/*
 * Decodes a JSON object whose end_user_id string field becomes endUserId.
 */
package ai.torletia.lili.core.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class IdentifyResponseDto(
    @SerialName("end_user_id") val endUserId: String,
)
