/*
 * Holds the widget's settings as an immutable data class. Every field has a default, so callers
 * pass only what they have and derive variants with copy().
 */
package ai.torletia.lili.core

data class LiliWidgetConfig(
    val channel: String = "",
    val botName: String = "",
    val botAvatarUrl: String? = null,
    val handoffEnabled: Boolean = false,
    val welcomeMessage: String = "",
    val themeColor: String = "#6366f1",
    val quickQuestions: List<String> = emptyList(),
    val visitorAuthMode: LiliVisitorAuthMode = LiliVisitorAuthMode.Anonymous,
    val identityVerification: Boolean = false,
    val responseMode: LiliResponseMode = LiliResponseMode.Streaming,
    val voiceEnabled: Boolean = false,
    val voiceId: String? = null,
    val greetingMode: String = "static",
)
