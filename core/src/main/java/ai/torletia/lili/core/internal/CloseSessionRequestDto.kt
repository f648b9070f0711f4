/*
 * Request body for closing a session, carrying only the id under conversation_id.
 */
package ai.torletia.lili.core.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CloseSessionRequestDto(
    @SerialName("conversation_id") val conversationId: String,
)
