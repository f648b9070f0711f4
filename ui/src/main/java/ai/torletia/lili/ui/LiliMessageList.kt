/*
 * Renders a chat transcript as a scrolling column of message bubbles. LiliMessageList lays the
 * messages out in a LazyColumn keyed by message id, scrolls to the newest entry whenever the
 * message count changes, and shows a placeholder assistant bubble while initializing with no
 * messages yet. Each entry is drawn by LiliMessageBubble. It picks alignment, colors, border and
 * shadow from the message role, and adds a caption for messages that are sending or have failed.
 */
package ai.torletia.lili.ui

import ai.torletia.lili.core.LiliMessage
import ai.torletia.lili.core.LiliMessageRole
import ai.torletia.lili.core.LiliMessageStatus
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LiliMessageList(
    messages: List<LiliMessage>,
    isInitializing: Boolean,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    val listState = rememberLazyListState()

    // Keyed on the count rather than the list, so the effect restarts only when messages are added
    // or removed. Going from 3 to 4 messages scrolls to index 3. Changing the text or status of an
    // existing message keeps the count the same and does not scroll.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.lastIndex)
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The placeholder appears only while the list is empty. It disappears as soon as the first
        // message arrives, even if isInitializing is still true.
        if (isInitializing && messages.isEmpty()) {
            // Its status is Sending, so the bubble below also shows the sending caption.
            item {
                LiliMessageBubble(
                    LiliMessage("initializing", LiliMessageRole.Assistant, "正在连接 Lili 客服...", LiliMessageStatus.Sending),
                    accentColor
                )
            }
        }

        // Ids act as item keys and must be unique within the list, because LazyColumn rejects
        // duplicate keys.
        items(messages, key = { it.id }) { message ->
            LiliMessageBubble(message, accentColor)
        }
    }
}

@Composable
fun LiliMessageBubble(
    message: LiliMessage,
    accentColor: Color
) {
    // User messages sit at the end, Notice messages are centered, and Assistant, Agent and System
    // messages sit at the start.
    val alignment = when (message.role) {
        LiliMessageRole.User -> Alignment.End
        LiliMessageRole.Notice -> Alignment.CenterHorizontally
        else -> Alignment.Start
    }
    // This expression has no else branch. A new role therefore needs a branch here and in
    // textColor before the code compiles.
    val bubbleColor = when (message.role) {
        LiliMessageRole.User -> accentColor
        LiliMessageRole.Notice -> Color(0xFFEFF6FF)
        LiliMessageRole.Assistant, LiliMessageRole.Agent -> Color.White
        LiliMessageRole.System -> MaterialTheme.colorScheme.errorContainer
    }
    val textColor = when (message.role) {
        LiliMessageRole.User -> Color.White
        LiliMessageRole.Notice -> Color(0xFF1E40AF)
        LiliMessageRole.Assistant, LiliMessageRole.Agent -> Color(0xFF0F172A)
        LiliMessageRole.System -> MaterialTheme.colorScheme.onErrorContainer
    }
    // Only Assistant and Agent bubbles get an outline; the other roles are drawn without a border.
    val border = when (message.role) {
        LiliMessageRole.Assistant, LiliMessageRole.Agent -> BorderStroke(1.dp, Color(0xFFE2E8F0))
        else -> null
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = alignment
    ) {
        // The label sits inside the outer column, so it takes the same alignment as the bubble
        // beneath it.
        if (message.role == LiliMessageRole.Agent) {
            Text(
                text = "人工客服",
                modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF64748B)
            )
        }
        // Bubbles are capped at 320dp wide. Only Assistant bubbles get a shadow, while Agent
        // bubbles share the border but stay flat.
        Surface(
            modifier = Modifier.widthIn(max = 320.dp),
            shape = RoundedCornerShape(8.dp),
            color = bubbleColor,
            border = border,
            shadowElevation = if (message.role == LiliMessageRole.Assistant) 1.dp else 0.dp
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = message.text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = textColor
                )
                // The caption uses the bubble's text color at 72% alpha, so it stays readable
                // against each role's background.
                if (message.status == LiliMessageStatus.Sending) {
                    Text(
                        text = "发送中",
                        style = MaterialTheme.typography.labelSmall,
                        color = textColor.copy(alpha = 0.72f)
                    )
                }
                if (message.status == LiliMessageStatus.Failed) {
                    Text(
                        text = "发送失败",
                        style = MaterialTheme.typography.labelSmall,
                        color = textColor.copy(alpha = 0.72f)
                    )
                }
            }
        }
    }
}
