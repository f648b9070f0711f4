/*
 * Shows a dialog with a height-capped lazy list of conversations, where tapping a row hands that
 * conversation to onSelect. Each row carries a status line with closed or open state, message
 * count, and a marker when it is the current session. A single trailing item reports loading,
 * error, empty or offers more, while the paging itself stays with the caller through canLoadMore
 * and onLoadMore. Tapping outside and the close button both go to onDismiss.
 */
package ai.torletia.lili.ui

import ai.torletia.lili.core.LiliConversation
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LiliHistoryDialog(
    conversations: List<LiliConversation>,
    currentSessionId: String?,
    isLoading: Boolean,
    errorText: String?,
    canLoadMore: Boolean,
    onDismiss: () -> Unit,
    onSelect: (LiliConversation) -> Unit,
    onLoadMore: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("历史会话") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                // Rows are keyed by conversation id, so ids must be unique across every loaded
                // page, because lazy list keys may not repeat.
                items(conversations, key = { it.id }) { conversation ->
                    val status = if (conversation.isClosed) "已结束" else "进行中"
                    val current = if (conversation.id == currentSessionId) " · 当前" else ""
                    Column(
                        modifier = Modifier.fillMaxWidth().clickable { onSelect(conversation) }.padding(vertical = 8.dp)
                    ) {
                        // The title falls back from preview to summary to id, so a row with
                        // neither preview nor summary still shows something.
                        Text(conversation.lastMessagePreview ?: conversation.summary ?: conversation.id)
                        Text(
                            text = "$status · ${conversation.messageCount} 条消息$current",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                item {
                    // The first true branch wins: loading hides an error, an error hides the empty
                    // note and the button, and a non-empty, idle, error-free list with canLoadMore
                    // false leaves the item blank.
                    when {
                        isLoading -> Text("加载中...")
                        errorText != null -> Text(errorText, color = MaterialTheme.colorScheme.error)
                        conversations.isEmpty() -> Text("暂无会话")
                        canLoadMore -> TextButton(onClick = onLoadMore) { Text("加载更多") }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}
