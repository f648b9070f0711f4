package ai.torletia.lili.core

/**
 * Sealed, so a when over a visitor must cover Anonymous, ExternalId and Contact.
 */
public sealed interface LiliVisitor {
    public data object Anonymous : LiliVisitor

    /**
     * Visitor identified by the host's [externalId]. [userHash] is kept as
     * given; it is not validated here.
     */
    public data class ExternalId(
        val externalId: String,
        val nickname: String? = null,
        val avatarUrl: String? = null,
        val email: String? = null,
        val phone: String? = null,
        val userHash: String? = null,
    ) : LiliVisitor

    /**
     * Every field is optional, so a Contact with all nulls is valid.
     */
    public data class Contact(
        val nickname: String? = null,
        val phone: String? = null,
        val email: String? = null,
    ) : LiliVisitor
}
