/*
 * Three states for LiliMessage.status, of which Completed is the data class default.
 */
package ai.torletia.lili.core

public enum class LiliMessageStatus {
    Sending,
    Completed,
    Failed,
}
