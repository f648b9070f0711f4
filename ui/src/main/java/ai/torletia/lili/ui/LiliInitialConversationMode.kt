/*
 * Gives the two initial conversation modes; LiliChatConfiguration defaults to LatestConversation.
 */
package ai.torletia.lili.ui

enum class LiliInitialConversationMode {
    LatestConversation,
    NewConversation,
}
