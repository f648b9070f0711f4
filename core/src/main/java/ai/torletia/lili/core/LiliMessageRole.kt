/*
 * Lists the five roles that a LiliMessage's role field can take.
 */
package ai.torletia.lili.core

public enum class LiliMessageRole {
    User,
    Assistant,
    Agent,
    Notice,
    System,
}
