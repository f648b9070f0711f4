/*
 * Profile passed to identify; only externalId is required, the rest default to null.
 */
package ai.torletia.lili.core.internal

data class LiliUser(
    val externalId: String,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val userHash: String? = null,
)
