/*
 * Carries one chat reply: its session ID, an optional message, follow-ups, mode state, a close
 * hint and notices.
 */
package ai.torletia.lili.core

data class LiliChatResult(
    val sessionId: String,
    val message: LiliMessage?,
    val followUps: List<String> = emptyList(),
    val currentMode: String = "ai",
    val modeChanged: String? = null,
    val suggestedClose: Boolean = false,
    val notices: List<LiliNotice> = emptyList(),
)
