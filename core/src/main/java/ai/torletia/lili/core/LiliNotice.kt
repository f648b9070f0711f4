/*
 * Pairs the text of a notice with its LiliNoticeType category.
 */
package ai.torletia.lili.core

public data class LiliNotice(
    val text: String,
    val type: LiliNoticeType,
)
