/*
 * Session payload with its id under the key conversation_id; absent fields decode to a null id and
 * the status "active".
 */
package ai.torletia.lili.core.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SessionDto(
    @SerialName("conversation_id") val conversationId: String? = null,
    val status: String = "active",
)
