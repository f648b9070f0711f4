/*
 * Holds the initial conversation mode and chat style, each with a default when omitted.
 */
package ai.torletia.lili.ui

data class LiliChatConfiguration(
    val initialConversationMode: LiliInitialConversationMode = LiliInitialConversationMode.LatestConversation,
    val style: LiliChatStyle = LiliChatStyle(),
)
