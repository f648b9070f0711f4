/*
 * Builds a complete chat screen around a LiliChatController, which is created once per client and
 * visitor pair and initialized in a launched effect. The controller's properties drive a header,
 * an optional error banner, the message list, quick questions and an input field, stacked in a
 * column. User actions are routed back to controller methods. A history dialog is drawn over the
 * column whenever the controller's flag is set. The accent colour comes from the style when one is
 * given, and otherwise from the controller's server value.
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
fun LiliChatScreen(
    client: LiliClient,
    visitor: LiliVisitor,
    modifier: Modifier = Modifier,
    style: LiliChatStyle = LiliChatStyle(),
    callbacks: LiliChatCallbacks = LiliChatCallbacks.None,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on client and visitor, so a new controller is built only when either one changes. A
    // new context or scope alone keeps the old controller. The controller receives the application
    // context rather than the composition's context.
    val controller = remember(client, visitor) {
        LiliChatController(
            client = client,
            visitor = visitor,
            appContext = context.applicationContext,
            scope = scope,
        )
    }
    // A non-null style colour overrides the controller's server colour. This choice is re-read on
    // every recomposition.
    val accentColor = style.accentColor ?: controller.serverAccentColor

    // Keyed on the controller, so initialize runs once per controller instance. It runs again when
    // a new client or visitor produces a new controller, and the coroutine is cancelled if the
    // screen leaves composition.
    LaunchedEffect(controller) {
        controller.initialize()
    }

    LiliChatTheme {
        Surface(
            modifier = modifier.fillMaxSize(),
            color = style.screenBackgroundColor,
        ) {
            Column(Modifier.fillMaxSize()) {
                    // canExit is true only when the caller passes callbacks other than
                    // LiliChatCallbacks.None. onExit is bound to that same callbacks instance.
                    LiliChatHeader(
                        botName = controller.botName,
                        initializing = controller.isInitializing,
                        sending = controller.isSending,
                        conversationClosed = controller.conversationClosed,
                        accentColor = accentColor,
                        canOpenHistory = controller.canOpenHistory,
                        canNewSession = controller.canNewSession,
                        canCloseSession = controller.canCloseSession,
                        canExit = callbacks != LiliChatCallbacks.None,
                        onOpenHistory = controller::openHistory,
                        onNewSession = controller::newSession,
                        onCloseSession = controller::closeSession,
                        onExit = callbacks::onExitRequested,
                    )

                    controller.errorText?.let { errorText ->
                        LiliErrorBanner(
                            text = errorText,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        )
                    }

                    // weight(1f) gives the list whatever height remains after the header, banner,
                    // quick questions and input, which keeps the input at the bottom.
                    LiliMessageList(
                        messages = controller.messages,
                        isInitializing = controller.isInitializing,
                        accentColor = accentColor,
                        modifier = Modifier.weight(1f),
                    )

                    // Picking a quick question sends its text directly and leaves the typed input
                    // untouched. It shares the canSendMessage gate with the input field.
                    LiliQuickQuestions(
                        questions = controller.quickQuestions,
                        enabled = controller.canSendMessage,
                        accentColor = accentColor,
                        onSelect = { question ->
                            controller.send(question)
                        },
                    )

                    // The text lives in controller.input, so onSend sends whatever is currently
                    // typed. The placeholder switches to a new-session prompt once the
                    // conversation is closed.
                    LiliChatInput(
                        value = controller.input,
                        onValueChange = { controller.input = it },
                        enabled = controller.canSendMessage,
                        placeholder = if (controller.conversationClosed) "会话已结束，请新建会话" else "输入消息",
                        accentColor = accentColor,
                        onSend = { controller.send(controller.input) },
                        modifier = Modifier.padding(16.dp),
                    )
                }

            if (controller.showHistoryDialog) {
                // Dismissing only clears the flag. Load more asks for the next page with reset =
                // false, keeping the conversations already listed.
                LiliHistoryDialog(
                    conversations = controller.conversations,
                    currentSessionId = controller.currentSessionId,
                    loading = controller.isLoadingHistoryList,
                    errorText = controller.historyErrorText,
                    canLoadMore = controller.canLoadMoreHistory,
                    onDismiss = { controller.showHistoryDialog = false },
                    onSelect = controller::selectConversation,
                    onLoadMore = { controller.loadConversationPage(reset = false) },
                )
            }
        }
    }
}
