/*
 * Lenient typed reads from JSON responses plus URL helpers; a missing field or JSON null reads as
 * null, and toEpochMillisOrNull tries a normalized ISO instant, then a zone-less UTC reading, else
 * null.
 */
package ai.torletia.lili.core.internal

import ai.torletia.lili.core.LiliConfig
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Trims all trailing slashes, so "a/b//" becomes "a/b" before a path is appended.
 */
internal fun LiliConfig.baseUrl(): String = apiBase.trimEnd('/')

/**
 * Uses form encoding, so a space becomes "+", not "%20".
 */
internal fun String.urlEncoded(): String = URLEncoder.encode(this, "UTF-8")

internal fun JsonObject.string(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull

internal fun JsonObject.int(name: String): Int? = this[name]?.jsonPrimitive?.intOrNull

/**
 * Only the exact lowercase "true" or "false" parse; "1" or "True" give null.
 */
internal fun JsonObject.boolean(name: String): Boolean? = this[name]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()

internal fun JsonObject.stringArray(name: String): List<String> =
    runCatching {
        this[name]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
    }.getOrDefault(emptyList())

/**
 * Objects try text, content, then message, else raw JSON; arrays join recursively, so
 * [{"text":"a"},"b"] gives "a\nb".
 */
internal fun JsonElement?.toText(): String = when (this) {
    null -> ""
    is JsonPrimitive -> contentOrNull ?: toString()
    is JsonObject -> string("text") ?: string("content") ?: string("message") ?: toString()
    is JsonArray -> joinToString("\n") { it.toText() }
}

internal fun String?.toEpochMillisOrNull(): Long? {
    val raw = this?.ifBlank { null } ?: return null
    return runCatching {
        Instant.parse(normalizedIsoInstant(raw)).toEpochMilli()
    }.getOrElse {
        // Fall back to reading the value as a UTC local date-time without zone.
        runCatching {
            // Drops a trailing Z and anything after the first "+", so such an offset is ignored,
            // not applied.
            LocalDateTime.parse(raw.removeSuffix("Z").substringBefore("+"))
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli()
        }.getOrNull()
    }
}

// Appends a UTC zone when none is given and pads six-digit fractions to nanoseconds.
private fun normalizedIsoInstant(value: String): String {
    val hasOffset = value.endsWith("Z") || value.contains("+") || Regex("""-\d{2}:\d{2}$""").containsMatchIn(value)
    val timezoneValue = if (hasOffset) value else "${value}Z"
    return timezoneValue.replace(Regex("""\.(\d{6})Z$""")) { match ->
        ".${match.groupValues[1].padEnd(9, '0')}Z"
    }
}
