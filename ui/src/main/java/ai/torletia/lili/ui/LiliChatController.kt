/*
 * Holds the Compose-observable state of a chat screen and drives it through suspend calls on
 * LiliClient, launched in the supplied scope. initialize runs first: it applies the server's bot
 * settings and then opens either the latest or a new conversation, as the configuration asks; the
 * can* flags stay false until it finishes. Each user action sets isSending before launching its
 * coroutine and clears it afterwards, so the flags block overlapping actions. History paging has
 * its own guard, isLoadingHistoryList. Failures are caught and surfaced through errorText or
 * historyErrorText.
 */
package ai.torletia.lili.ui

import ai.torletia.lili.core.LiliChatResult
import ai.torletia.lili.core.LiliClient
import ai.torletia.lili.core.LiliConversation
import ai.torletia.lili.core.LiliMessage
import ai.torletia.lili.core.LiliMessageRole
import ai.torletia.lili.core.LiliMessageStatus
import ai.torletia.lili.core.LiliSession
import ai.torletia.lili.core.LiliVisitor
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiliChatController(
    private val client: LiliClient,
    private val visitor: LiliVisitor,
    private val configuration: LiliChatConfiguration,
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Locally created entries get ids built from the list size at the moment they are added.
     * Loading a server history replaces the whole list.
     */
    val messages: SnapshotStateList<LiliMessage> = mutableStateListOf<LiliMessage>()
    var conversations by mutableStateOf<List<LiliConversation>>(emptyList())
        private set

    var input by mutableStateOf("")
    var isInitializing by mutableStateOf(true)
        private set
    var isSending by mutableStateOf(false)
        private set
    var isLoadingHistoryList by mutableStateOf(false)
        private set
    /**
     * Null means no session is open yet. send then creates one before posting.
     */
    var currentSessionId by mutableStateOf<String?>(null)
        private set
    var conversationClosed by mutableStateOf(false)
        private set
    var errorText by mutableStateOf<String?>(null)
        private set
    var historyErrorText by mutableStateOf<String?>(null)
        private set
    /**
     * The setter stays public so the UI can dismiss the dialog.
     */
    var showHistoryDialog by mutableStateOf(false)
    /**
     * The last page that loaded successfully. A failed load leaves it unchanged.
     */
    var historyPage by mutableStateOf(1)
        private set
    var canLoadMoreHistory by mutableStateOf(false)
        private set

    var botName by mutableStateOf("Lili Customer Chat")
        private set
    var quickQuestions by mutableStateOf<List<String>>(emptyList())
        private set
    var serverAccentColor by mutableStateOf(DefaultAccentColor)
        private set

    private var welcomeText by mutableStateOf("欢迎使用 Lili 客服聊天。")
    private var configuredWelcomeText by mutableStateOf("")
    private var greetingMode by mutableStateOf("static")

    val canOpenHistory: Boolean
        get() = !isInitializing && !isSending

    val canNewSession: Boolean
        get() = !isInitializing && !isSending

    /**
     * Unlike the other flags, closing also needs an open, not-yet-closed session.
     */
    val canCloseSession: Boolean
        get() = !isInitializing && !isSending && !conversationClosed && currentSessionId != null

    val canSendMessage: Boolean
        get() = !isInitializing && !isSending && !conversationClosed

    /**
     * Any exception from prepareChat or from opening a conversation ends up in errorText.
     * isInitializing is cleared in both cases because runCatching catches the failure.
     */
    suspend fun initialize() {
        isInitializing = true
        errorText = null
        runCatching {
            conversationClosed = false
            val bootstrap = client.prepareChat(visitor)
            botName = bootstrap.botName.ifBlank { "Lili Customer Chat" }
            configuredWelcomeText = bootstrap.welcomeMessage
            // welcomeText carries a fallback, while configuredWelcomeText keeps the raw value.
            // That lets "ai" mode show nothing when the server sent a blank message.
            welcomeText = bootstrap.welcomeMessage.ifBlank { "欢迎使用 Lili 客服聊天。" }
            greetingMode = bootstrap.greetingMode
            quickQuestions = bootstrap.quickQuestions
            serverAccentColor = parseThemeColor(bootstrap.themeColor)

            when (configuration.initialConversationMode) {
                LiliInitialConversationMode.LatestConversation -> openLatestConversation()
                LiliInitialConversationMode.NewConversation -> {
                    openNewConversation(showToastOnSuccess = false)
                }
            }
        }.onFailure { error ->
            errorText = error.message ?: "初始化失败"
        }
        isInitializing = false
    }

    fun send(text: String) {
        val content = text.trim()
        // Input is trimmed first, so "  hi " is sent as "hi", and whitespace-only input is
        // ignored. A busy or closed chat also ignores the call.
        if (content.isBlank() || !canSendMessage) return

        input = ""
        errorText = null
        // The user's message is added synchronously, before the coroutine starts, so it appears
        // immediately.
        appendMessage(LiliMessageRole.User, content)
        isSending = true
        scope.launch {
            // The id uses the size after the user message was added. With 4 entries, the id is
            // "local-loading-4". It is later used to find and replace this placeholder.
            val loadingId = "local-loading-${messages.size}"
            messages.add(
                LiliMessage(
                    id = loadingId,
                    role = LiliMessageRole.Assistant,
                    text = "正在回复...",
                    status = LiliMessageStatus.Sending,
                ),
            )
            runCatching {
                // A session is created on demand. Unlike openNewConversation, this path adds no
                // greeting and does not clear the list.
                val sessionId = currentSessionId ?: run {
                    val session = client.newSession()
                    currentSessionId = session.id
                    conversationClosed = session.status == "closed"
                    session.id
                }
                client.sendMessage(sessionId, content)
            }.onSuccess { result ->
                replaceLoadingMessage(loadingId, result)
            }.onFailure { error ->
                replaceWithFailedMessage(loadingId, error.message ?: "发送失败")
            }
            // Reset on both success and failure, so the send controls are re-enabled either way.
            isSending = false
        }
    }

    fun openHistory() {
        if (!canOpenHistory) return
        showHistoryDialog = true
        loadConversationPage(reset = true)
    }

    /**
     * With reset, the list is cleared and page 1 is fetched. Otherwise historyPage + 1 is fetched
     * and appended. For example, historyPage 2 requests page 3 and sets historyPage to 3 only if
     * that succeeds, so a retry after a failure asks for page 3 again.
     */
    fun loadConversationPage(reset: Boolean) {
        // Ignores repeat calls while a page request is in flight.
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
            runCatching {
                client.listConversations(nextPage)
            }.onSuccess { page ->
                conversations = if (reset) page.items else conversations + page.items
                historyPage = nextPage
                canLoadMoreHistory = page.hasMore
            }.onFailure { error ->
                historyErrorText = error.message ?: "加载会话列表失败"
            }
            isLoadingHistoryList = false
        }
    }

    /**
     * isSending doubles as the busy flag here. The session id, closed state and messages switch
     * only after the history loads. On failure, the previous conversation stays on screen.
     */
    fun selectConversation(conversation: LiliConversation) {
        if (isSending || isInitializing) return
        showHistoryDialog = false
        errorText = null
        historyErrorText = null
        input = ""
        isSending = true
        scope.launch {
            runCatching {
                client.loadHistory(conversation.id)
            }.onSuccess { history ->
                currentSessionId = conversation.id
                conversationClosed = conversation.isClosed
                messages.clear()
                messages.addAll(history)
            }.onFailure { error ->
                errorText = error.message ?: "加载会话失败"
            }
            isSending = false
        }
    }

    /**
     * The old messages are cleared inside openNewConversation, after the new session is created. A
     * failed creation keeps the current conversation.
     */
    fun newSession() {
        if (!canNewSession) return
        errorText = null
        input = ""
        isSending = true
        scope.launch {
            runCatching {
                openNewConversation(showToastOnSuccess = true)
            }.onFailure { error ->
                errorText = error.message ?: "新建会话失败"
            }
            isSending = false
        }
    }

    fun closeSession() {
        // Returns early when there is no session, before the flag check.
        val sessionId = currentSessionId ?: return
        if (!canCloseSession) return
        errorText = null
        input = ""
        isSending = true
        scope.launch {
            runCatching {
                client.closeSession(sessionId)
            }.onSuccess {
                // The closed state is set only after the server confirms. That disables sending
                // and closing.
                conversationClosed = true
                showToast("会话已结束")
            }.onFailure { error ->
                errorText = error.message ?: "结束会话失败"
            }
            isSending = false
        }
    }

    /**
     * The id combines the lowercased role with the list size. A User message added at size 2 gets
     * "local-user-2".
     */
    private fun appendMessage(
        role: LiliMessageRole,
        text: String,
        status: LiliMessageStatus = LiliMessageStatus.Completed,
    ) {
        messages.add(
            LiliMessage(
                id = "local-${role.name.lowercase(Locale.ROOT)}-${messages.size}",
                role = role,
                text = text,
                status = status,
            ),
        )
    }

    // "ai" shows only a configured welcome text, "none" shows nothing, anything else the static one.
    private suspend fun appendOpeningMessage(sessionId: String) {
        when (greetingMode) {
            "static" -> appendMessage(LiliMessageRole.Assistant, welcomeText)
            "ai" -> configuredWelcomeText.takeIf { it.isNotBlank() }?.let {
                appendMessage(LiliMessageRole.Assistant, it)
            }
            "none" -> Unit
            else -> appendMessage(LiliMessageRole.Assistant, welcomeText)
        }
    }

    /**
     * The first item of the default conversation listing is treated as the latest. If it exists
     * but has no history, the list is left empty with no greeting. A new conversation is opened
     * only when no conversation exists at all.
     */
    private suspend fun openLatestConversation() {
        val latest = client.listConversations().items.firstOrNull()
        currentSessionId = latest?.id
        conversationClosed = latest?.isClosed ?: false
        val history = latest?.let { client.loadHistory(it.id) } ?: emptyList()
        messages.clear()
        if (history.isNotEmpty()) {
            messages.addAll(history)
        } else if (latest == null) {
            openNewConversation(showToastOnSuccess = false)
        }
    }

    /**
     * The list is cleared before the opening message is added, so the greeting is always the first
     * entry.
     */
    private suspend fun openNewConversation(showToastOnSuccess: Boolean): LiliSession {
        val session = client.newSession()
        currentSessionId = session.id
        conversationClosed = session.status == "closed"
        messages.clear()
        if (showToastOnSuccess) {
            showToast("已开始新会话")
        }
        appendOpeningMessage(session.id)
        return session
    }

    /**
     * The placeholder is removed first. Then notices, the assistant answer and the optional close
     * hint are appended in that order. The answer gets a fresh id from the size: after removal at
     * size 3, one notice brings it to 4, and the answer becomes "local-assistant-4".
     */
    private fun replaceLoadingMessage(loadingId: String, result: LiliChatResult) {
        messages.removeAll { it.id == loadingId }
        result.notices.forEach { notice ->
            appendMessage(LiliMessageRole.Notice, notice.text)
        }
        result.message?.let { answer ->
            messages.add(answer.copy(id = "local-assistant-${messages.size}"))
        }
        if (result.suggestedClose) {
            appendMessage(LiliMessageRole.Notice, "本轮问题已处理完成，可以结束会话。")
        }
    }

    /**
     * The placeholder becomes a failed System entry in the same position with the same id. If the
     * placeholder is no longer in the list, the failure is appended at the end instead.
     */
    private fun replaceWithFailedMessage(loadingId: String, text: String) {
        val index = messages.indexOfFirst { it.id == loadingId }
        val failed = LiliMessage(
            id = loadingId,
            role = LiliMessageRole.System,
            text = text,
            status = LiliMessageStatus.Failed,
        )
        if (index >= 0) {
            messages[index] = failed
        } else {
            messages.add(failed)
        }
    }

    /**
     * Uses the context given to the constructor, shown with the short duration.
     */
    private fun showToast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
