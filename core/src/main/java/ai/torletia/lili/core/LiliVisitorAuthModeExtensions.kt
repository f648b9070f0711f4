package ai.torletia.lili.core

/**
 * User-facing name of the mode; [LiliVisitorAuthMode.CollectContact] shows as "Contact".
 */
public fun LiliVisitorAuthMode.displayName(): String = when (this) {
    // The when is exhaustive, so a new enum constant fails compilation until it gets a label here.
    LiliVisitorAuthMode.Anonymous -> "Anonymous"
    LiliVisitorAuthMode.ExternalId -> "ExternalId"
    LiliVisitorAuthMode.CollectContact -> "Contact"
}
