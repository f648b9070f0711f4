/*
 * Stateless Compose building blocks for the chat screen: a header with status text and session
 * actions, an error banner, a row of quick-question buttons and an input row. They hold no state
 * apart from remembered scroll positions. The caller passes every value, every enabled flag and
 * every callback, so it owns the conversation state and decides which actions are possible. The
 * caller's accent color fills the header and tints the quick-question buttons and the send button,
 * keeping them consistent with the widget's theme.
 */
package ai.torletia.lili.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LiliChatHeader(
    botName: String,
    isInitializing: Boolean,
    isSending: Boolean,
    conversationClosed: Boolean,
    modeLabel: String,
    accent: Color,
    canOpenHistory: Boolean,
    canNewSession: Boolean,
    canCloseSession: Boolean,
    canClearSession: Boolean,
    onOpenHistory: () -> Unit,
    onCreateSession: () -> Unit,
    onCloseSession: () -> Unit,
    onClearSession: () -> Unit
) {
    // The first true flag wins. For example, a closed conversation that is still sending shows the
    // sending label, not the closed one.
    val state = when {
        isInitializing -> "连接中..."
        isSending -> "处理中..."
        conversationClosed -> "已结束"
        else -> "在线"
    }
    Surface(modifier = Modifier.fillMaxWidth(), color = accent) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            Text(text = botName, style = MaterialTheme.typography.titleMedium, color = Color.White)
            // The status and the caller's mode label share one line, separated by a middle dot.
            Text(text = "$state · $modeLabel", style = MaterialTheme.typography.labelSmall, color = Color.White)
            // Horizontal scrolling keeps every action button reachable on narrow screens instead
            // of wrapping or clipping them.
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                HeaderButton("历史", canOpenHistory, onOpenHistory)
                HeaderButton("新会话", canNewSession, onCreateSession)
                HeaderButton("结束", canCloseSession, onCloseSession)
                // When clearing is not allowed, its button is left out entirely rather than
                // disabled. When shown, it is always enabled.
                if (canClearSession) {
                    HeaderButton("清除", true, onClearSession)
                }
            }
        }
    }
}

@Composable
private fun HeaderButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Disabled buttons use white at 0x99 alpha, about 60 percent, so they stay readable but dimmed
    // on the accent background.
    TextButton(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = Color.White, disabledContentColor = Color(0x99FFFFFF))
    ) {
        Text(text)
    }
}

@Composable
fun LiliErrorBanner(text: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.errorContainer
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onErrorContainer
        )
    }
}

@Composable
fun LiliQuickQuestions(
    questions: List<String>,
    enabled: Boolean,
    accent: Color,
    onSelect: (String) -> Unit
) {
    // An empty list draws nothing at all, including no padding, so no blank gap is left above the
    // input.
    if (questions.isEmpty()) return
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each button passes its own question text to onSelect. All of them share one enabled
        // flag.
        questions.forEach { question ->
            OutlinedButton(
                onClick = { onSelect(question) },
                enabled = enabled,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = accent)
            ) {
                Text(question)
            }
        }
    }
}

@Composable
fun LiliChatInput(
    input: String,
    onInputChange: (String) -> Unit,
    enabled: Boolean,
    placeholder: String,
    accent: Color,
    onSend: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The weight gives the text field all the width the send button does not need.
        OutlinedTextField(
            value = input,
            onValueChange = onInputChange,
            enabled = enabled,
            placeholder = { Text(placeholder) },
            modifier = Modifier.weight(1f)
        )
        // Sending also needs non-whitespace input. The field itself stays editable whenever
        // enabled is true.
        Button(
            onClick = onSend,
            enabled = enabled && input.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = accent)
        ) {
            Text("发送")
        }
    }
}
