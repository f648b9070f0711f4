/*
 * Holds connect, read and write timeouts in milliseconds, with defaults of 15, 60 and 15 seconds.
 */
package ai.torletia.lili.core

data class LiliClientOptions(
    val connectTimeoutMillis: Long = 15_000L,
    val readTimeoutMillis: Long = 60_000L,
    val writeTimeoutMillis: Long = 15_000L,
) {
    /**
     * These checks also run on copy(), so a zero or negative timeout throws
     * IllegalArgumentException.
     */
    init {
        require(connectTimeoutMillis > 0) { "connectTimeoutMillis must be greater than 0" }
        require(readTimeoutMillis > 0) { "readTimeoutMillis must be greater than 0" }
        require(writeTimeoutMillis > 0) { "writeTimeoutMillis must be greater than 0" }
    }
}
