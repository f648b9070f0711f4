package ai.torletia.lili.core

/**
 * Single-method interface, so a lambda can implement it.
 */
fun interface LiliAnonymousIdStore {
    fun getOrCreate(): String
}
