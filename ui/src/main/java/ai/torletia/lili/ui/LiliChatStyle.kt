package ai.torletia.lili.ui

import androidx.compose.ui.graphics.Color

/**
 * A null accentColor lets the server's theme colour be used.
 */
data class LiliChatStyle(
    val accentColor: Color? = null,
    val screenBackgroundColor: Color = Color(0xFFF8FAFC),
)
