/*
 * Holds the observable state for a chat screen and drives every server call through LiliClient.
 * initialize must finish first: isInitializing starts true, so every can* guard blocks user
 * actions until it is cleared. Each user action sets a flag, launches a coroutine on the supplied
 * scope and clears the flag after success or failure. Errors are reported through errorText or
 * historyErrorText rather than thrown. Messages added locally get ids built from the current list
 * size, so ids follow list order.
 */
package ai.torletia.lili.ui

import ai.torletia.lili.core.LiliChatResult
import ai.torletia.lili.core.LiliClient
import ai.torletia.lili.core.LiliConversation
import ai.torletia.lili.core.LiliMessage
import ai.torletia.lili.core.LiliMessageRole
import ai.torletia.lili.core.LiliMessageStatus
import ai.torletia.lili.core.LiliVisitor
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The context is used only for toasts. Every coroutine here runs on the given scope.
 */
class LiliChatController internal constructor(
    private val client: LiliClient,
    private val visitor: LiliVisitor,
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Snapshot list observed by the UI. It is cleared and refilled when the session changes, and
     * otherwise only appended to or edited in place.
     */
    val messages = mutableStateListOf<LiliMessage>()
    var conversations by mutableStateOf<List<LiliConversation>>(emptyList())
        private set
    var input by mutableStateOf("")
    var isInitializing by mutableStateOf(true)
        private set
    var isSending by mutableStateOf(false)
        private set
    var isLoadingHistoryList by mutableStateOf(false)
        private set
    var currentSessionId by mutableStateOf<String?>(null)
        private set
    var conversationClosed by mutableStateOf(false)
        private set
    var errorText by mutableStateOf<String?>(null)
        private set
    var historyErrorText by mutableStateOf<String?>(null)
        private set
    var showHistoryDialog by mutableStateOf(false)
    /**
     * Holds the page number the server returned for the last successful load. A reset sets it to
     * 1.
     */
    var historyPage by mutableStateOf(1)
        private set
    var canLoadMoreHistory by mutableStateOf(false)
        private set
    var botName by mutableStateOf("Lili Customer Chat")
        private set
    private var welcomeText by mutableStateOf("欢迎使用 Lili 客服聊天。")
    /**
     * Set by the server during initialize. appendOpeningMessage treats "static", "ai" and "none"
     * specially, and any other value behaves like "static".
     */
    private var greetingMode by mutableStateOf("static")
    var quickQuestions by mutableStateOf<List<String>>(emptyList())
        private set
    var serverAccentColor by mutableStateOf(DefaultAccentColor)
        private set

    /**
     * Applies the server's chat setup, then takes the first listed conversation as the current one
     * and loads its history. A new session with an opening message is created only when no
     * conversation exists at all.
     */
    suspend fun initialize() {
        isInitializing = true
        errorText = null
        try {
            conversationClosed = false
            val bootstrap = client.prepareChat(visitor)
            botName = bootstrap.botName.ifBlank { "Lili Customer Chat" }
            welcomeText = bootstrap.welcomeMessage.ifBlank { "欢迎使用 Lili 客服聊天。" }
            greetingMode = bootstrap.greetingMode
            quickQuestions = bootstrap.quickQuestions
            serverAccentColor = parseThemeColor(bootstrap.themeColor)

            val firstPage = client.listConversations()
            val current = firstPage.items.firstOrNull()
            currentSessionId = current?.id
            conversationClosed = current?.isClosed ?: false
            val history = current?.let { client.loadHistory(it.id) } ?: emptyList()
            messages.clear()
            // A current conversation with empty history gets no opening message and keeps its id.
            if (history.isNotEmpty()) {
                messages.addAll(history)
            } else if (current == null) {
                val session = client.newSession()
                currentSessionId = session.id
                conversationClosed = session.status == "closed"
                appendOpeningMessage(session.id)
            }
        } catch (exception: Throwable) {
            // Catches every Throwable, so fields already set before the failing step keep their
            // new values. isInitializing is still cleared afterwards.
            errorText = exception.message ?: "初始化失败"
        }
        isInitializing = false
    }

    /**
     * Text is trimmed before sending. Blank text, or a state where canSendMessage is false, is
     * ignored and the input field is kept.
     */
    fun send(text: String) {
        val message = text.trim()
        if (message.isBlank() || !canSendMessage) return
        input = ""
        errorText = null
        // The user message is added before the coroutine starts, so it shows immediately.
        appendMessage(LiliMessageRole.User, message)
        isSending = true
        scope.launch {
            // Built from the list size after the user message. For example, with 3 messages
            // already present the user message gets local-user-3 and the placeholder gets
            // local-loading-4.
            val loadingId = "local-loading-${messages.size}"
            messages += LiliMessage(loadingId, LiliMessageRole.Assistant, "正在回复...", LiliMessageStatus.Sending)
            runCatching {
                // With no current session, one is created lazily here and becomes current before
                // the send.
                val sessionId = currentSessionId ?: client.newSession().also {
                    currentSessionId = it.id
                    conversationClosed = it.status == "closed"
                }.id
                client.sendMessage(sessionId, message)
            }
                .onSuccess { result -> replaceLoadingMessage(loadingId, result) }
                .onFailure { error -> replaceWithFailedMessage(loadingId, error.message ?: "发送失败") }
            isSending = false
        }
    }

    fun openHistory() {
        if (!canOpenHistory) return
        showHistoryDialog = true
        loadConversationPage(reset = true)
    }

    /**
     * With reset, the list is emptied and page 1 is loaded; otherwise the page after historyPage
     * is loaded. Any call made while a load is in flight returns at once.
     */
    fun loadConversationPage(reset: Boolean) {
        if (isLoadingHistoryList) return
        isLoadingHistoryList = true
        historyErrorText = null
        if (reset) {
            conversations = emptyList()
            historyPage = 1
            canLoadMoreHistory = false
        }
        scope.launch {
            val nextPage = if (reset) 1 else historyPage + 1
            runCatching { client.listConversations(page = nextPage, size = 20) }
                .onSuccess { result ->
                    conversations = if (reset) result.items else (conversations + result.items).distinctBy { it.id }
                    historyPage = result.page
                    // More pages are expected only if this page was full and fewer than total are
                    // held. With size 20 and total 45, after page 2 there are 40, so this is true;
                    // page 3 returns 5 items, so it is false.
                    canLoadMoreHistory = result.items.size >= result.size && conversations.size < result.total
                }
                .onFailure { error ->
                    historyErrorText = error.message ?: "加载历史会话失败"
                }
            isLoadingHistoryList = false
        }
    }

    /**
     * isSending serves as the busy flag here too. The current session and messages change only if
     * the history loads, so a failure leaves the old conversation shown.
     */
    fun selectConversation(conversation: LiliConversation) {
        if (isSending || isInitializing) return
        showHistoryDialog = false
        errorText = null
        historyErrorText = null
        input = ""
        isSending = true
        scope.launch {
            runCatching { client.loadHistory(conversation.id) }
                .onSuccess { history ->
                    currentSessionId = conversation.id
                    conversationClosed = conversation.isClosed
                    messages.clear()
                    messages.addAll(history)
                }
                .onFailure { error -> errorText = error.message ?: "加载会话失败" }
            isSending = false
        }
    }

    /**
     * conversationClosed is set to false without checking the returned status, unlike in
     * initialize and send.
     */
    fun newSession() {
        if (!canNewSession) return
        errorText = null
        input = ""
        isSending = true
        scope.launch {
            runCatching { client.newSession() }
                .onSuccess { session ->
                    currentSessionId = session.id
                    conversationClosed = false
                    messages.clear()
                    showToast("已开始新会话")
                    appendOpeningMessage(session.id)
                }
                .onFailure { error -> errorText = error.message ?: "新建会话失败" }
            isSending = false
        }
    }

    /**
     * Returns without action when there is no current session. On success only the closed flag
     * changes, and the messages stay visible.
     */
    fun closeSession() {
        val sessionId = currentSessionId ?: return
        if (!canCloseSession) return
        errorText = null
        input = ""
        isSending = true
        scope.launch {
            runCatching { client.closeSession(sessionId) }
                .onSuccess {
                    conversationClosed = true
                    showToast("会话已结束")
                }
                .onFailure { error -> errorText = error.message ?: "结束会话失败" }
            isSending = false
        }
    }

    /**
     * Ids look like local-user-5: the lowercased role name plus the list size before adding.
     */
    private fun appendMessage(role: LiliMessageRole, text: String, status: LiliMessageStatus = LiliMessageStatus.Completed) {
        messages += LiliMessage("local-${role.name.lowercase()}-${messages.size}", role, text, status)
    }

    /**
     * In "ai" mode the server's greeting gets a local id, and nothing is added if the server
     * returns no message.
     */
    private suspend fun appendOpeningMessage(sessionId: String) {
        when (greetingMode) {
            "static" -> appendMessage(LiliMessageRole.Assistant, welcomeText)
            "ai" -> {
                val greeting = client.sendAutoGreeting(sessionId)
                greeting.message?.let { message -> messages += message.copy(id = "local-assistant-${messages.size}") }
            }
            "none" -> Unit
            else -> appendMessage(LiliMessageRole.Assistant, welcomeText)
        }
    }

    /**
     * Removes the placeholder, then adds notices, the assistant reply and an optional closing
     * hint, in that order. Each gets an id from the list size at the time it is added.
     */
    private fun replaceLoadingMessage(loadingId: String, result: LiliChatResult) {
        messages.removeAll { it.id == loadingId }
        result.notices.forEach { appendMessage(LiliMessageRole.Notice, it.text) }
        result.message?.let { message ->
            messages += message.copy(id = "local-assistant-${messages.size}")
        }
        if (result.suggestedClose) {
            appendMessage(LiliMessageRole.Notice, "本轮问题已处理完成，可以结束会话。")
        }
    }

    /**
     * The failed entry reuses the placeholder id and takes its position. If the placeholder is
     * already gone, it is appended at the end.
     */
    private fun replaceWithFailedMessage(loadingId: String, text: String) {
        val failed = LiliMessage(loadingId, LiliMessageRole.System, text, LiliMessageStatus.Failed)
        val index = messages.indexOfFirst { it.id == loadingId }
        if (index >= 0) messages[index] = failed else messages += failed
    }

    private fun showToast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Opening history and starting a session need only that nothing else is running. Closing also
     * needs an open current session, and sending needs an open conversation.
     */
    val canOpenHistory: Boolean
        get() = !isInitializing && !isSending

    val canNewSession: Boolean
        get() = !isInitializing && !isSending

    val canCloseSession: Boolean
        get() = !isInitializing &&
            !isSending &&
            !conversationClosed &&
            currentSessionId != null

    val canSendMessage: Boolean
        get() = !isInitializing && !isSending && !conversationClosed
}
