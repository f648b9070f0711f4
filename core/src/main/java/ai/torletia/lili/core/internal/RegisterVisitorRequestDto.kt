/*
 * Serializable request body for registering a visitor; only publish_token is required, and
 * nickname, phone and email default to null.
 */
package ai.torletia.lili.core.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RegisterVisitorRequestDto(
    @SerialName("publish_token") val publishToken: String,
    val nickname: String? = null,
    val phone: String? = null,
    val email: String? = null,
)
