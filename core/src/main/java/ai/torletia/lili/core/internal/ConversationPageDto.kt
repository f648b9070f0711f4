/*
 * Holds a deserialized page of conversations and maps it to the public page type, dropping any
 * items that fail conversion.
 */
package ai.torletia.lili.core.internal

import ai.torletia.lili.core.LiliConversation
import ai.torletia.lili.core.LiliPage
import kotlinx.serialization.Serializable

@Serializable
internal data class ConversationPageDto(
    val items: List<ConversationDto> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val size: Int = 20,
) {
    /**
     * The total is passed through unchanged, so it can exceed the number of items that survive
     * conversion.
     */
    fun toPublic(): LiliPage<LiliConversation> = LiliPage(
        items = items.mapNotNull { it.toPublicOrNull() },
        total = total,
        page = page,
        size = size,
    )
}
