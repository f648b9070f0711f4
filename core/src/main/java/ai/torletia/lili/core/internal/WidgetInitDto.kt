/*
 * Decodes the widget init JSON, whose snake_case keys are mapped by SerialName, into a DTO where
 * every field has a default, so a missing key takes its default instead of failing decoding.
 * toPublic then builds the public LiliWidgetConfig, copying most fields unchanged and parsing only
 * the two mode strings into enums.
 */
package ai.torletia.lili.core.internal

import ai.torletia.lili.core.LiliResponseMode
import ai.torletia.lili.core.LiliVisitorAuthMode
import ai.torletia.lili.core.LiliWidgetConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Raw widget init payload. Maps 1:1 onto LiliWidgetConfig.
 *  Unknown visitor auth mode and response mode values fall back to
 *  safe defaults. */
@Serializable
internal data class WidgetInitDto(
    val channel: String = "",
    @SerialName("bot_name") val botName: String = "",
    @SerialName("bot_avatar_url") val botAvatarUrl: String? = null,
    @SerialName("handoff_enabled") val handoffEnabled: Boolean = false,
    @SerialName("welcome_message") val welcomeMessage: String = "",
    @SerialName("theme_color") val themeColor: String = "#6366f1",
    @SerialName("quick_questions") val quickQuestions: List<String> = emptyList(),
    @SerialName("visitor_auth_mode") val visitorAuthMode: String = "anonymous",
    @SerialName("identity_verification") val identityVerification: Boolean = false,
    @SerialName("response_mode") val responseMode: String = "streaming",
    @SerialName("voice_enabled") val voiceEnabled: Boolean = false,
    @SerialName("voice_id") val voiceId: String? = null,
    @SerialName("greeting_mode") val greetingMode: String = "static",
) {
    /**
     * The mode matches are exact and case-sensitive, so any unrecognised string takes the fallback
     * branch: "Blocking" or "" gives Streaming, and "email" gives Anonymous. greetingMode is
     * passed through as its raw string without any check.
     */
    fun toPublic(): LiliWidgetConfig = LiliWidgetConfig(
        channel = channel,
        botName = botName,
        botAvatarUrl = botAvatarUrl,
        handoffEnabled = handoffEnabled,
        welcomeMessage = welcomeMessage,
        themeColor = themeColor,
        quickQuestions = quickQuestions,
        visitorAuthMode = when (visitorAuthMode) {
            "external_id" -> LiliVisitorAuthMode.ExternalId
            "collect_contact" -> LiliVisitorAuthMode.CollectContact
            else -> LiliVisitorAuthMode.Anonymous
        },
        identityVerification = identityVerification,
        responseMode = when (responseMode) {
            "blocking" -> LiliResponseMode.Blocking
            else -> LiliResponseMode.Streaming
        },
        voiceEnabled = voiceEnabled,
        voiceId = voiceId,
        greetingMode = greetingMode,
    )
}
