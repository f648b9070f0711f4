/*
 * Holds one chat message; status defaults to Completed and seqNo to null.
 */
package ai.torletia.lili.core

public data class LiliMessage(
    val id: String,
    val role: LiliMessageRole,
    val text: String,
    val status: LiliMessageStatus = LiliMessageStatus.Completed,
    val seqNo: Int? = null,
)
