/*
 * Contract for a suspending chat backend: each suspend call takes the LiliConfig, initialize
 * yields the LiliWidgetConfig that identify then needs, and every per-user call is keyed by an
 * endUserId string, with session calls adding a sessionId.
 */
package ai.torletia.lili.core.internal

import ai.torletia.lili.core.LiliChatResult
import ai.torletia.lili.core.LiliConfig
import ai.torletia.lili.core.LiliConversation
import ai.torletia.lili.core.LiliMessage
import ai.torletia.lili.core.LiliPage
import ai.torletia.lili.core.LiliSession
import ai.torletia.lili.core.LiliWidgetConfig

interface LiliTransport {
    suspend fun initialize(config: LiliConfig): LiliWidgetConfig

    suspend fun identify(config: LiliConfig, widgetConfig: LiliWidgetConfig, user: LiliUser): String

    suspend fun registerVisitor(
        config: LiliConfig,
        nickname: String?,
        phone: String?,
        email: String?,
    ): LiliRegisteredVisitor

    suspend fun createSession(config: LiliConfig, endUserId: String): LiliSession

    suspend fun closeSession(config: LiliConfig, endUserId: String, sessionId: String): LiliSession

    suspend fun listConversations(
        config: LiliConfig,
        endUserId: String,
        page: Int,
        size: Int,
    ): LiliPage<LiliConversation>

    suspend fun loadHistory(config: LiliConfig, endUserId: String, sessionId: String): List<LiliMessage>

    suspend fun sendMessage(
        config: LiliConfig,
        endUserId: String,
        sessionId: String,
        text: String,
        language: String?,
        isAutoGreeting: Boolean,
    ): LiliChatResult

    /**
     * Defaults to doing nothing, so implementations holding no resources need not override it; it
     * is the one non-suspending member.
     */
    fun close() = Unit
}
