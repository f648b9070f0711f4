/*
 * Three categories that a LiliNotice's type field can take.
 */
package ai.torletia.lili.core

public enum class LiliNoticeType {
    Forwarded,
    Transfer,
    System,
}
