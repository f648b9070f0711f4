/*
 * Implements LiliTransport over OkHttp, turning each operation into an HTTP request against the
 * configured base URL. Most operations go through executeJson or executeOptionalJson, which run
 * the blocking call on Dispatchers.IO, check the HTTP status, unwrap an ApiResultDto envelope and
 * turn every failure into a LiliException. Session, conversation, history and chat requests add
 * publish-token and end-user headers through publishAuth, so they need the endUserId that identify
 * or registerVisitor returns. sendMessage reads a server-sent event stream line by line and folds
 * the events into one LiliChatResult. close acts on the shared client's dispatcher and connection
 * pool.
 */
package ai.torletia.lili.core.internal

import ai.torletia.lili.core.LiliChatResult
import ai.torletia.lili.core.LiliConfig
import ai.torletia.lili.core.LiliConversation
import ai.torletia.lili.core.LiliException
import ai.torletia.lili.core.LiliMessage
import ai.torletia.lili.core.LiliMessageRole
import ai.torletia.lili.core.LiliNotice
import ai.torletia.lili.core.LiliNoticeType
import ai.torletia.lili.core.LiliPage
import ai.torletia.lili.core.LiliSession
import ai.torletia.lili.core.LiliVisitorAuthMode
import ai.torletia.lili.core.LiliWidgetConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.util.UUID

/**
 * The OkHttpClient is injected, and close() cancels calls on its dispatcher and empties its pool,
 * so any other code using the same client instance is affected as well.
 */
internal class OkHttpLiliTransport(
    private val httpClient: OkHttpClient,
) : LiliTransport {
    /**
     * ignoreUnknownKeys keeps decoding working when responses carry extra fields; explicitNulls =
     * false leaves null properties out of encoded request bodies and lets missing nullable keys
     * decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val jsonMediaType = "application/json".toMediaType()

    override suspend fun initialize(config: LiliConfig): LiliWidgetConfig {
        val url = "${config.baseUrl()}/v1/client/widget/init?token=${config.publishToken.urlEncoded()}"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        // A successful envelope with no data field throws invalid_response inside executeJson
        // before toPublic maps the DTO.
        return executeJson(request, WidgetInitDto.serializer()).toPublic()
    }

    override suspend fun identify(
        config: LiliConfig,
        widgetConfig: LiliWidgetConfig,
        user: LiliUser,
    ): String {
        // This check runs before any network call: in CollectContact mode identify refuses
        // outright, so the visitor id has to come from another path such as registerVisitor.
        if (widgetConfig.visitorAuthMode == LiliVisitorAuthMode.CollectContact) {
            throw LiliException(
                code = "collect_contact_required",
                message = "This publish requires visitor contact registration before chat",
            )
        }

        val body = IdentifyRequestDto(
            publishToken = config.publishToken,
            externalId = user.externalId,
            userHash = user.userHash,
        )
        val request = Request.Builder()
            .url("${config.baseUrl()}/v1/client/visitor/identify")
            .post(json.encodeToString(IdentifyRequestDto.serializer(), body).toRequestBody(jsonMediaType))
            .build()
        return executeJson(request, IdentifyResponseDto.serializer()).endUserId
    }

    override suspend fun registerVisitor(
        config: LiliConfig,
        nickname: String?,
        phone: String?,
        email: String?,
    ): LiliRegisteredVisitor {
        val body = RegisterVisitorRequestDto(
            publishToken = config.publishToken,
            nickname = nickname,
            phone = phone,
            email = email,
        )
        val request = Request.Builder()
            .url("${config.baseUrl()}/v1/client/visitor/register")
            .post(json.encodeToString(RegisterVisitorRequestDto.serializer(), body).toRequestBody(jsonMediaType))
            .build()
        // Registration decodes the same response shape as identify and keeps only endUserId.
        val endUserId = executeJson(request, IdentifyResponseDto.serializer()).endUserId
        return LiliRegisteredVisitor(endUserId)
    }

    override suspend fun createSession(
        config: LiliConfig,
        endUserId: String,
    ): LiliSession {
        val url = buildString {
            append("${config.baseUrl()}/v1/client/session/resolve")
            append("?publish_token=${config.publishToken.urlEncoded()}")
            append("&force_new=true")
        }
        val request = Request.Builder()
            .url(url)
            .publishAuth(config, endUserId)
            .get()
            .build()
        val response = executeJson(request, SessionDto.serializer())
        // A missing or blank conversationId falls back to a locally generated random UUID; for
        // example conversationId "" fails takeIf and a new UUID is used. The status is always
        // "active", whatever the response says.
        val conversationId = response.conversationId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        return LiliSession(
            id = conversationId,
            status = "active",
        )
    }

    override suspend fun closeSession(
        config: LiliConfig,
        endUserId: String,
        sessionId: String,
    ): LiliSession {
        val body = CloseSessionRequestDto(sessionId)
        val request = Request.Builder()
            .url("${config.baseUrl()}/v1/client/session/close")
            .publishAuth(config, endUserId)
            .post(json.encodeToString(CloseSessionRequestDto.serializer(), body).toRequestBody(jsonMediaType))
            .build()
        // The optional variant lets a success envelope without data pass; the result then falls
        // back to the caller's sessionId and the status "closed".
        val response = executeOptionalJson(request, SessionDto.serializer())
        return LiliSession(
            id = response?.conversationId ?: sessionId,
            status = response?.status ?: "closed",
        )
    }

    override suspend fun listConversations(
        config: LiliConfig,
        endUserId: String,
        page: Int,
        size: Int,
    ): LiliPage<LiliConversation> {
        // page and size go into the query string exactly as passed, with no range check here.
        val url = "${config.baseUrl()}/v1/client/session/conversations" +
            "?publish_token=${config.publishToken.urlEncoded()}&page=$page&size=$size"
        val request = Request.Builder()
            .url(url)
            .publishAuth(config, endUserId)
            .get()
            .build()
        return executeJson(request, ConversationPageDto.serializer()).toPublic()
    }

    override suspend fun loadHistory(
        config: LiliConfig,
        endUserId: String,
        sessionId: String,
    ): List<LiliMessage> {
        val url = "${config.baseUrl()}/v1/client/conversations/history" +
            "?conversation_id=${sessionId.urlEncoded()}"
        val request = Request.Builder()
            .url(url)
            .publishAuth(config, endUserId)
            .get()
            .build()
        // Messages not visible to the visitor are dropped before mapping, so the returned list can
        // be shorter than the server's.
        return executeJson(request, HistoryResponseDto.serializer()).messages
            .filter { it.isVisibleToVisitor }
            .map { it.toPublic() }
    }

    override suspend fun sendMessage(
        config: LiliConfig,
        endUserId: String,
        sessionId: String,
        text: String,
        language: String?,
        isAutoGreeting: Boolean,
    ): LiliChatResult {
        val requestBody = ChatStreamRequestDto(
            conversationId = sessionId,
            content = text,
            publishToken = config.publishToken,
            language = language,
            isAutoGreeting = isAutoGreeting,
        )
        val request = Request.Builder()
            .url("${config.baseUrl()}/v1/client/chat/stream")
            .publishAuth(config, endUserId)
            .post(json.encodeToString(ChatStreamRequestDto.serializer(), requestBody).toRequestBody(jsonMediaType))
            .build()

        // The call blocks, so it runs on the IO dispatcher; the use block below closes the
        // response on every exit, including early returns and thrown errors.
        val response = withContext(Dispatchers.IO) {
            httpClient.newCall(request).execute()
        }

        response.use { resp ->
            if (!resp.isSuccessful) throw responseException(resp)
            // These locals build up across events and feed whichever LiliChatResult ends the
            // stream.
            val source = resp.body.source()
            var assistantText = ""
            var messageSeqNo: Int? = null
            var currentMode = "ai"
            var modeChanged: String? = null
            var followUps: List<String> = emptyList()
            val notices = mutableListOf<LiliNotice>()

            // Read the SSE stream line by line until a terminal event or end of stream.
            while (currentCoroutineContext().isActive) {
                // A null line marks the end of the stream and ends the loop; reading also runs on
                // IO because it blocks.
                val line = withContext(Dispatchers.IO) { source.readUtf8Line() } ?: break
                // Only "data:" lines carry payloads; event names, comments and blank separators
                // are skipped, and "data: {...}" becomes "{...}".
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                if (data.isBlank()) continue
                when (val event = json.parseSseEvent(data)) {
                    is ParsedSseEvent.Delta -> assistantText += event.text
                    is ParsedSseEvent.StreamingDone -> {
                        currentMode = event.currentMode
                        // A StreamingDone without modeChanged keeps any earlier value instead of
                        // clearing it.
                        modeChanged = event.modeChanged ?: modeChanged
                    }
                    is ParsedSseEvent.Done -> {
                        messageSeqNo = event.messageSeqNo
                        followUps = event.followUps
                        currentMode = event.currentMode
                        modeChanged = event.modeChanged ?: modeChanged
                        // replacedReply takes precedence over the streamed deltas: deltas "Hel" +
                        // "lo" with replacedReply "Hi" give the text "Hi".
                        val finalText = event.replacedReply ?: assistantText
                        val message = finalText.takeIf { it.isNotBlank() }?.let {
                            LiliMessage(
                                id = messageSeqNo?.let { seq -> "assistant-$seq" } ?: "assistant-${it.hashCode()}",
                                role = LiliMessageRole.Assistant,
                                text = it,
                                seqNo = messageSeqNo,
                            )
                        }
                        // Done ends reading at once; lines after it are never consumed, and the
                        // response is closed by use.
                        return LiliChatResult(
                            sessionId = sessionId,
                            message = message,
                            followUps = followUps,
                            currentMode = currentMode,
                            modeChanged = modeChanged,
                            suggestedClose = event.suggestClose,
                            notices = notices,
                        )
                    }
                    is ParsedSseEvent.Forwarded -> {
                        currentMode = event.mode
                        // A Forwarded event appends a fixed notice, reports the new mode as both
                        // currentMode and modeChanged, and ends the stream with no assistant
                        // message.
                        notices += LiliNotice(text = "已转接人工客服。", type = LiliNoticeType.Forwarded)
                        return LiliChatResult(
                            sessionId = sessionId,
                            message = null,
                            currentMode = currentMode,
                            modeChanged = currentMode,
                            notices = notices,
                        )
                    }
                    is ParsedSseEvent.Transfer -> {
                        // Transfer only records a notice when it has text, and the stream keeps
                        // going.
                        event.message?.let { notices += LiliNotice(text = it, type = LiliNoticeType.Transfer) }
                    }
                    is ParsedSseEvent.Error -> throw LiliException(code = event.code.toString(), message = event.message)
                    is ParsedSseEvent.Tool -> Unit
                    // Tool and Ignore events are consumed without changing any state.
                    ParsedSseEvent.Ignore -> Unit
                }
            }

            // This result is reached when the stream ends or the coroutine is cancelled before
            // Done or Forwarded. messageSeqNo is still null here, because only the Done branch
            // sets it and that branch returns, so the id always comes from the text hash.
            // followUps and suggestedClose are not passed.
            return LiliChatResult(
                sessionId = sessionId,
                message = assistantText.takeIf { it.isNotBlank() }?.let {
                    LiliMessage(
                        id = "assistant-${it.hashCode()}",
                        role = LiliMessageRole.Assistant,
                        text = it,
                        seqNo = messageSeqNo,
                    )
                },
                currentMode = currentMode,
                modeChanged = modeChanged,
                notices = notices,
            )
        }
    }

    /**
     * cancelAll cancels queued and running calls on the client's dispatcher, synchronous execute()
     * calls included, and evictAll closes the idle pooled connections.
     */
    override fun close() {
        httpClient.dispatcher.cancelAll()
        httpClient.connectionPool.evictAll()
    }

    private suspend fun <T> executeJson(
        request: Request,
        dataSerializer: KSerializer<T>,
    ): T {
        // A successful envelope whose data is null is treated as an invalid response here, unlike
        // closeSession, which accepts it.
        return executeOptionalJson(request, dataSerializer)
            ?: throw LiliException("invalid_response", "Lili API response did not include data")
    }

    private suspend fun <T> executeOptionalJson(
        request: Request,
        dataSerializer: KSerializer<T>,
    ): T? {
        return withContext(Dispatchers.IO) {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw responseException(response)
                // The whole body is read into memory as a string, and only after the status check.
                val raw = response.body.string()
                val resultSerializer = ApiResultDto.serializer(dataSerializer)
                // Parse failures keep the original exception as the cause of the invalid_response
                // error.
                val envelope = runCatching { json.decodeFromString(resultSerializer, raw) }
                    .getOrElse {
                        throw LiliException("invalid_response", "Lili API returned an invalid JSON response", it)
                    }
                // An envelope that reports failure becomes an error using its errorCode and
                // message, falling back to "api_error" and a generic text.
                if (!envelope.success) {
                    throw LiliException(
                        code = envelope.errorCode?.toString() ?: "api_error",
                        message = envelope.message ?: "Lili API request failed",
                    )
                }
                envelope.data
            }
        }
    }

    private fun responseException(response: Response): LiliException {
        // Failures while reading the body are swallowed as an empty string, which then fails to
        // parse. For example, a 502 with an HTML body gives code "502" and message "HTTP 502".
        val body = runCatching { response.body.string() }.getOrDefault("")
        val parsed = runCatching {
            // Decoding data as JsonElement accepts any data shape, so only errorCode and message
            // matter for error bodies.
            json.decodeFromString(ApiResultDto.serializer(JsonElement.serializer()), body)
        }.getOrNull()
        return LiliException(
            code = parsed?.errorCode?.toString() ?: response.code.toString(),
            message = parsed?.message ?: "HTTP ${response.code}",
        )
    }

    /**
     * The publish token goes into the Authorization header unencoded, unlike the query strings,
     * and X-End-User-Id ties each request to the visitor.
     */
    private fun Request.Builder.publishAuth(config: LiliConfig, endUserId: String): Request.Builder =
        header("Authorization", "PublishToken ${config.publishToken}")
            .header("X-End-User-Id", endUserId)
}
