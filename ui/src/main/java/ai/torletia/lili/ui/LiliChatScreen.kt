/*
 * Builds a chat screen that keeps its state in a LiliChatController and passes user actions back
 * to it. The controller is created per client, visitor and configuration, and its initialization
 * starts once per controller. The layout stacks a header, an optional error banner, the message
 * list, quick questions and the input field. A history dialog is drawn over them while the
 * controller's flag is set. The visitor kind only supplies the header's mode label.
 */
package ai.torletia.lili.ui

import ai.torletia.lili.core.LiliClient
import ai.torletia.lili.core.LiliVisitor
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
public fun LiliChatScreen(
    client: LiliClient,
    visitor: LiliVisitor,
    modifier: Modifier = Modifier,
    configuration: LiliChatConfiguration = LiliChatConfiguration(),
    callbacks: LiliChatCallbacks = LiliChatCallbacks.None
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A new controller is built whenever client, visitor or configuration changes. It receives the
    // application context, not the activity context, and a coroutine scope tied to this
    // composition, so its work is cancelled when the screen leaves composition.
    val controller = remember(client, visitor, configuration) {
        LiliChatController(client, visitor, configuration, context.applicationContext, scope)
    }
    // Keyed on the controller, so initialize runs once for each controller instance and is not
    // repeated on recomposition.
    LaunchedEffect(controller) { controller.initialize() }

    val style = configuration.style
    // A style-defined accent wins over the one delivered by the server.
    val accent = style.accentColor ?: controller.serverAccentColor
    LiliChatTheme {
        Surface(modifier = modifier.fillMaxSize(), color = style.screenBackgroundColor) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Clearing is offered only when the caller passes callbacks other than the default
                // None object, compared by identity. The action is bound directly to
                // callbacks.clearSession and does not go through the controller.
                LiliChatHeader(
                    botName = controller.botName,
                    isInitializing = controller.isInitializing,
                    isSending = controller.isSending,
                    conversationClosed = controller.conversationClosed,
                    modeLabel = visitor.modeLabel,
                    accent = accent,
                    canOpenHistory = controller.canOpenHistory,
                    canNewSession = controller.canNewSession,
                    canCloseSession = controller.canCloseSession,
                    canClearSession = callbacks !== LiliChatCallbacks.None,
                    onOpenHistory = { controller.openHistory() },
                    onCreateSession = { controller.newSession() },
                    onCloseSession = { controller.closeSession() },
                    onClearSession = callbacks::clearSession
                )
                // The banner takes up space only while the controller reports an error, because a
                // null errorText skips it.
                controller.errorText?.let { LiliErrorBanner(it, Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) }
                // weight(1f) lets the list fill the height left between the header and the bottom
                // controls.
                LiliMessageList(
                    messages = controller.messages,
                    isInitializing = controller.isInitializing,
                    accentColor = accent,
                    modifier = Modifier.weight(1f)
                )
                // Choosing a quick question sends its text right away, bypassing the input field,
                // and is disabled whenever sending is not allowed.
                LiliQuickQuestions(
                    questions = controller.quickQuestions,
                    enabled = controller.canSendMessage,
                    accent = accent,
                    onSelect = controller::send
                )
                // Send passes the current input text. The placeholder tells the user to start a
                // new session once the conversation is closed.
                LiliChatInput(
                    input = controller.input,
                    onInputChange = { controller.input = it },
                    enabled = controller.canSendMessage,
                    placeholder = if (controller.conversationClosed) "会话已结束，请新建会话" else "输入消息",
                    accent = accent,
                    onSend = { controller.send(controller.input) },
                    modifier = Modifier.padding(16.dp)
                )
            }
            // Drawn after the Column inside the Surface, so the dialog sits on top of the chat.
            // Load more passes reset = false to add the next page to the list.
            if (controller.showHistoryDialog) {
                LiliHistoryDialog(
                    conversations = controller.conversations,
                    currentSessionId = controller.currentSessionId,
                    isLoading = controller.isLoadingHistoryList,
                    errorText = controller.historyErrorText,
                    canLoadMore = controller.canLoadMoreHistory,
                    onDismiss = { controller.showHistoryDialog = false },
                    onSelect = { controller.selectConversation(it) },
                    onLoadMore = { controller.loadConversationPage(reset = false) }
                )
            }
        }
    }
}

/**
 * The when is exhaustive over the three visitor kinds, so each one gets a label and no else branch
 * is needed.
 */
private val LiliVisitor.modeLabel: String
    get() = when (this) {
        LiliVisitor.Anonymous -> "匿名访问"
        is LiliVisitor.ExternalId -> "外部 ID 识别"
        is LiliVisitor.Contact -> "收集联系方式"
    }
