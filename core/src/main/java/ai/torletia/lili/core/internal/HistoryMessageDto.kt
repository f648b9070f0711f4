/*
 * Decodes one history message and converts it to the public LiliMessage. isVisibleToVisitor
 * filters by role and drops blank assistant replies, and toPublic builds an id, maps the role and
 * picks the text.
 */
package ai.torletia.lili.core.internal

import ai.torletia.lili.core.LiliMessage
import ai.torletia.lili.core.LiliMessageRole
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class HistoryMessageDto(
    val role: String = "",
    val content: JsonElement? = null,
    @SerialName("translated_content") val translatedContent: String? = null,
    @SerialName("seq_no") val seqNo: Int? = null,
    @SerialName("is_auto_greeting") val isAutoGreeting: Boolean = false,
) {
    val isVisibleToVisitor: Boolean
        get() {
            // Unknown roles are hidden, so among messages that pass this check only "system"
            // reaches the System branch in toPublic.
            if (role !in setOf("user", "assistant", "agent", "notice", "system")) return false
            return !(role == "assistant" && textContent().isBlank())
        }

    /**
     * Without seqNo the id falls back to role plus text hash, so two identical texts with the same
     * role get the same id.
     */
    fun toPublic(): LiliMessage = LiliMessage(
        id = seqNo?.let { "history-$it" } ?: "history-$role-${textContent().hashCode()}",
        role = when (role) {
            "user" -> LiliMessageRole.User
            "assistant" -> LiliMessageRole.Assistant
            "agent" -> LiliMessageRole.Agent
            "notice" -> LiliMessageRole.Notice
            else -> LiliMessageRole.System
        },
        text = when {
            role == "agent" && translatedContent != null -> translatedContent
            else -> textContent()
        },
        seqNo = seqNo,
    )

    private fun textContent(): String = content.toText()
}
