/*
 * Generic envelope for decoded API responses, carrying a success flag, optional payload, error
 * code and message.
 */
package ai.torletia.lili.core.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to the defaults, so an empty JSON object decodes as unsuccessful with all
 * nulls.
 */
@Serializable
internal data class ApiResultDto<T>(
    val success: Boolean = false,
    val data: T? = null,
    @SerialName("error_code") val errorCode: Int? = null,
    val message: String? = null,
)
