package ai.torletia.lili.core

/**
 * Generic paged response container.
 */
public data class LiliPage<T>(
    val items: List<T>,
    val total: Int,
    val page: Int,
    val size: Int,
)
