/*
 * Plain value holder for one end user id, compared by that id.
 */
package ai.torletia.lili.core.internal

data class LiliRegisteredVisitor(val endUserId: String)
