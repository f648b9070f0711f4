/*
 * Maps a serialized conversation record with snake_case keys onto the public LiliConversation,
 * returning null for records that lack a usable id.
 */
package ai.torletia.lili.core.internal

import ai.torletia.lili.core.LiliConversation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the payload take the defaults below, so status becomes "active", the message
 * count becomes 0 and every other field becomes null.
 */
@Serializable
internal data class ConversationDto(
    @SerialName("conversation_id") val conversationId: String? = null,
    val status: String = "active",
    @SerialName("message_count") val messageCount: Int = 0,
    val summary: String? = null,
    @SerialName("last_message_preview") val lastMessagePreview: String? = null,
    @SerialName("bot_id") val botId: String? = null,
    @SerialName("publish_id") val publishId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
) {
    fun toPublicOrNull(): LiliConversation? {
        // A null, empty or whitespace-only id such as "  " makes the whole conversion return null.
        val id = conversationId?.takeIf { it.isNotBlank() } ?: return null
        return LiliConversation(
            id = id,
            status = status,
            messageCount = messageCount,
            summary = summary,
            lastMessagePreview = lastMessagePreview,
            botId = botId,
            publishId = publishId,
            createdAtMillis = createdAt.toEpochMillisOrNull(),
            updatedAtMillis = updatedAt.toEpochMillisOrNull(),
        )
    }
}
