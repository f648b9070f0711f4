/*
 * Describes one conversation, with flags derived from its status.
 */
package ai.torletia.lili.core

data class LiliConversation(
    val id: String,
    val status: String,
    val messageCount: Int = 0,
    val summary: String? = null,
    val lastMessagePreview: String? = null,
    val botId: String? = null,
    val publishId: String? = null,
    val createdAtMillis: Long? = null,
    val updatedAtMillis: Long? = null,
) {
    /**
     * Matching is exact and case-sensitive, so any other status, such as "Active", makes both
     * flags false.
     */
    val isActive: Boolean
        get() = status == "active"

    val isClosed: Boolean
        get() = status == "closed"
}
