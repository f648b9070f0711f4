package ai.torletia.lili.core

/**
 * Generic paged response container.
 */
public data class LiliPage<T>(
    val items: List<T>,
    val total: Int,
    val page: Int,
    val size: Int,
) {
    /** True while pages after this one hold more items. */
    val hasMore: Boolean
        get() = page * size < total
}
