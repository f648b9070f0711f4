/*
 * Pairs an API base URL with a publish token, both checked when built.
 */
package ai.torletia.lili.core

data class LiliConfig(
    val apiBase: String,
    val publishToken: String,
) {
    init {
        require(apiBase.isNotBlank()) { "apiBase must not be blank" }
        require(apiBase == apiBase.trim()) { "apiBase must not contain leading or trailing whitespace" }
        require(apiBase.startsWith("https://")) { "apiBase must start with https://" }
        require(publishToken.isNotBlank()) { "publishToken must not be blank" }
    }
}
