/*
 * Declares a one-method source of anonymous IDs and a hash keyed to a config.
 */
package ai.torletia.lili.core

import java.security.MessageDigest

fun interface LiliAnonymousIdStore {
    fun getOrCreate(): String
}

internal fun LiliConfig.storageScopeHash(): String {
    val input = "${apiBase.trimEnd('/')}|$publishToken"
    val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    // Keeps the first 32 of 64 hex characters.
    return digest.joinToString("") { "%02x".format(it) }.take(32)
}
