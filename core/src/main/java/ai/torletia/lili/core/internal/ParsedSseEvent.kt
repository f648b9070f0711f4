package ai.torletia.lili.core.internal

/**
 * SSE ストリームから解析した、SDK 内部のイベント表現。
 */
internal sealed interface ParsedSseEvent {

    /** テキスト断片。 */
    data class Delta(val text: String) : ParsedSseEvent

    /** ツール呼び出しステータス。 */
    data class Tool(
        val name: String,
        val status: String,
        val message: String,
    ) : ParsedSseEvent

    /** ストリーミング終了時のモード情報。 */
    data class StreamingDone(
        val currentMode: String,
        val modeChanged: String?,
    ) : ParsedSseEvent

    /**
     * 応答の完了。
     *
     * @property messageSeqNo アシスタント発話の通番。無い場合は null。
     * @property replacedReply 本文を置き換える場合の置換本文。無い場合は null。
     * @property followUps フォローアップ提案。
     */
    data class Done(
        val messageSeqNo: Int?,
        val replacedReply: String?,
        val followUps: List<String>,
        val currentMode: String,
        val modeChanged: String?,
        val suggestClose: Boolean,
    ) : ParsedSseEvent

    /** 転送モードの宣言。 */
    data class Forwarded(
        val mode: String,
    ) : ParsedSseEvent

    /** 別 Bot への転送。 */
    data class Transfer(
        val targetBotId: String,
        val targetBotName: String?,
        val message: String?,
    ) : ParsedSseEvent

    /** サーバ側エラー。 */
    data class Error(
        val code: Int,
        val message: String,
    ) : ParsedSseEvent

    /** SDK 内部で無視するイベント。 */
    data object Ignore : ParsedSseEvent
}
