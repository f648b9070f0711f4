/*
 * Session identified by id, whose status is a free-form string defaulting to "active".
 */
package ai.torletia.lili.core

public data class LiliSession(
    val id: String,
    val status: String = "active",
)
