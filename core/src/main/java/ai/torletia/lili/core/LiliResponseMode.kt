/*
 * Choice between the Streaming and Blocking response modes, with no default set here.
 */
package ai.torletia.lili.core

public enum class LiliResponseMode {
    Streaming,
    Blocking,
}
