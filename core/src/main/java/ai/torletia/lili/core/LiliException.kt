/*
 * An IOException that carries a string error code with its message and optional cause.
 */
package ai.torletia.lili.core

import java.io.IOException

class LiliException(
    val code: String,
    override val message: String,
    override val cause: Throwable? = null,
) : IOException(message, cause)
