package ai.torletia.lili.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val DefaultAccentColor = Color(0xFF2563EB)

@Composable
fun LiliChatTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = DefaultAccentColor), content = content)
}

/**
 * Reads a server hex colour such as "#6366f1"; anything else gives the default accent.
 */
fun parseThemeColor(hex: String): Color {
    val digits = hex.trim().removePrefix("#")
    val rgb = digits.takeIf { it.length == 6 }?.toLongOrNull(16) ?: return DefaultAccentColor
    return Color(0xFF000000 or rgb)
}
