/*
 * Turns one raw JSON event payload into a typed ParsedSseEvent. It reads the payload's type field
 * and maps each known type to its event class. Missing optional fields are filled with defaults or
 * empty strings.
 */
package ai.torletia.lili.core.internal

import ai.torletia.lili.core.LiliException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Parses one chat SSE event JSON payload. Unknown event types return [ParsedSseEvent.Ignore].
 */
internal fun Json.parseSseEvent(raw: String): ParsedSseEvent {
    // Any parse failure is rethrown as LiliException with code invalid_stream_event, keeping the
    // cause. This includes text that is valid JSON but not an object, which jsonObject rejects.
    val obj = try {
        parseToJsonElement(raw).jsonObject
    } catch (throwable: Throwable) {
        throw LiliException("invalid_stream_event", "Lili chat stream returned an invalid event", throwable)
    }
    // A missing or unrecognised type yields Ignore rather than an error. For done and
    // streaming_done, currentMode takes current_mode first, then mode_changed, then "ai". For
    // example, {"type":"done","mode_changed":"human"} gives currentMode "human" and modeChanged
    // "human". An error event without error_code gets code 50000.
    return when (obj.string("type")) {
        "delta" -> ParsedSseEvent.Delta(obj.string("content").orEmpty())
        "tool" -> ParsedSseEvent.Tool(
            name = obj.string("tool_name").orEmpty(),
            status = obj.string("status").orEmpty(),
            message = obj.string("message").orEmpty(),
        )
        "done" -> ParsedSseEvent.Done(
            messageSeqNo = obj.int("message_seq_no"),
            replacedReply = obj.string("replaced_reply"),
            followUps = obj.stringArray("follow_ups"),
            currentMode = obj.string("current_mode") ?: obj.string("mode_changed") ?: "ai",
            modeChanged = obj.string("mode_changed"),
            suggestClose = obj.boolean("suggest_close") ?: false,
        )
        "error" -> ParsedSseEvent.Error(
            code = obj.int("error_code") ?: 50000,
            message = obj.string("message") ?: "Lili chat stream failed",
        )
        "transfer" -> ParsedSseEvent.Transfer(
            targetBotId = obj.string("target_bot_id").orEmpty(),
            targetBotName = obj.string("target_bot_name"),
            message = obj.string("transfer_message"),
        )
        "streaming_done" -> ParsedSseEvent.StreamingDone(
            currentMode = obj.string("current_mode") ?: obj.string("mode_changed") ?: "ai",
            modeChanged = obj.string("mode_changed"),
        )
        "forwarded" -> ParsedSseEvent.Forwarded(mode = obj.string("mode") ?: "queued")
        else -> ParsedSseEvent.Ignore
    }
}
