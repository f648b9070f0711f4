/*
 * Request body for a chat stream call, serialized with snake_case JSON keys.
 */
package ai.torletia.lili.core.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The language and isAutoGreeting fields have defaults, and the Json encodeDefaults setting
 * decides whether they are written.
 */
@Serializable
internal data class ChatStreamRequestDto(
    @SerialName("conversation_id") val conversationId: String,
    val content: String,
    @SerialName("publish_token") val publishToken: String,
    val language: String? = null,
    @SerialName("is_auto_greeting") val isAutoGreeting: Boolean = false,
)
