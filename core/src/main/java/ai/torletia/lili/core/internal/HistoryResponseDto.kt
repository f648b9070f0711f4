/*
 * Top-level history payload, where a missing messages field decodes as an empty list.
 */
package ai.torletia.lili.core.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class HistoryResponseDto(
    val messages: List<HistoryMessageDto> = emptyList(),
)
