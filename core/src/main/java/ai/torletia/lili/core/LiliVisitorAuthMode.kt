/*
 * Three visitor auth modes; displayName() shows CollectContact as "Contact" and the others by
 * name.
 */
package ai.torletia.lili.core

public enum class LiliVisitorAuthMode {
    Anonymous,
    ExternalId,
    CollectContact,
}
