// Stand-in for the Lili chat service behind apiBase, which can't be had here. Written from the SDK
// transport's calls and DTOs (core/.../core/internal): the HTTPS JSON API in its ApiResultDto envelope
// and the SSE chat stream. Conversations and messages are kept in memory; the answer is made from the
// visitor's text (no AI). Widget settings come from stubs/lili-stub.properties.
package ai.torletia.lili.stub

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Instant
import java.util.Properties
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * Each request is checked in a fixed order inside one synchronized dispatch, so the shared
 * end-user map and conversation list change for only one request at a time. First the publish
 * token must match the setting; it is read from an Authorization header with the PublishToken
 * prefix, or else from a token or publish_token query parameter, or else from the body. Widget
 * init, identify and register need only the token, and the last two hand out the end-user ids.
 * Every other path also needs an X-End-User-Id that one of them returned. Session resolve and
 * conversation listing work from that id alone. Close, history and chat also need a
 * conversation_id belonging to that end user. A client therefore calls identify or register, then
 * resolve, before it can chat. A chat reply is split into six-character delta events and ends with
 * a done event that carries the reply's seq_no.
 */
class LiliStubServer(private val settings: Properties) : Dispatcher() {
    private class Message(val role: String, val content: String, val seqNo: Int, val isAutoGreeting: Boolean)

    private class Conversation(val id: String, val endUserId: String) {
        var status = "active"
        val messages = mutableListOf<Message>()
        val createdAt: Instant = Instant.now()
        var updatedAt: Instant = createdAt
    }

    /** End-user id per external id or contact. */
    private val endUsers = mutableMapOf<String, String>()
    private val conversations = mutableListOf<Conversation>()

    fun setting(key: String): String = System.getProperty("lili.stub.$key") ?: settings.getProperty(key).orEmpty()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.url
        val body = request.body?.utf8()?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject }
            ?: JsonObject(emptyMap())
        val token = request.headers["Authorization"]?.removePrefix("PublishToken ")
            ?: url.queryParameter("token") ?: url.queryParameter("publish_token") ?: body.string("publish_token")
        if (token != setting("publish_token")) return failure(401, 40101, "Invalid publish token")
        if (url.encodedPath == "/v1/client/widget/init") return success(widget())
        if (url.encodedPath == "/v1/client/visitor/identify") return identify(body)
        if (url.encodedPath == "/v1/client/visitor/register") return register(body)

        val endUserId = request.headers["X-End-User-Id"]?.takeIf { it in endUsers.values }
            ?: return failure(401, 40102, "Unknown end user")
        if (url.encodedPath == "/v1/client/session/resolve") {
            val reused = conversations.lastOrNull { it.endUserId == endUserId && it.status == "active" }
                .takeIf { url.queryParameter("force_new") != "true" }
            val conversation = reused ?: Conversation(UUID.randomUUID().toString(), endUserId).also { conversations += it }
            return success(session(conversation))
        }
        if (url.encodedPath == "/v1/client/session/conversations") {
            val page = url.queryParameter("page")?.toIntOrNull() ?: 1
            val size = url.queryParameter("size")?.toIntOrNull() ?: 20
            val own = conversations.filter { it.endUserId == endUserId }.sortedByDescending { it.updatedAt }
            return success(
                buildJsonObject {
                    put("items", JsonArray(own.drop((page - 1) * size).take(size).map(::summary)))
                    put("total", own.size)
                    put("page", page)
                    put("size", size)
                },
            )
        }
        val conversationId = url.queryParameter("conversation_id") ?: body.string("conversation_id")
        val conversation = conversations.firstOrNull { it.id == conversationId && it.endUserId == endUserId }
            ?: return failure(404, 40401, "Conversation not found")
        return when (url.encodedPath) {
            "/v1/client/session/close" -> {
                conversation.status = "closed"
                success(session(conversation))
            }
            "/v1/client/conversations/history" -> success(
                buildJsonObject {
                    putJsonArray("messages") {
                        conversation.messages.forEach { message ->
                            add(
                                buildJsonObject {
                                    put("role", message.role)
                                    put("content", message.content)
                                    put("seq_no", message.seqNo)
                                    put("is_auto_greeting", message.isAutoGreeting)
                                },
                            )
                        }
                    }
                },
            )
            "/v1/client/chat/stream" -> chat(conversation, body)
            else -> failure(404, 40400, "Unknown endpoint ${url.encodedPath}")
        }
    }

    private fun widget() = buildJsonObject {
        put("channel", "sdk")
        put("bot_name", setting("bot_name"))
        put("welcome_message", setting("welcome_message"))
        put("theme_color", setting("theme_color"))
        put("quick_questions", JsonArray(setting("quick_questions").split('|').filter { it.isNotBlank() }.map { JsonPrimitive(it.trim()) }))
        put("visitor_auth_mode", setting("visitor_auth_mode"))
        put("identity_verification", setting("identity_verification").toBoolean())
        put("response_mode", "streaming")
        put("greeting_mode", setting("greeting_mode"))
    }

    private fun identify(body: JsonObject): MockResponse {
        val externalId = body.string("external_id")?.takeIf { it.isNotBlank() }
            ?: return failure(400, 40001, "external_id is required")
        if (setting("identity_verification").toBoolean() && body.string("user_hash").isNullOrBlank()) {
            return failure(403, 40301, "user_hash is required")
        }
        return endUser("external:$externalId")
    }

    private fun register(body: JsonObject): MockResponse {
        val contact = body.string("phone")?.takeIf { it.isNotBlank() } ?: body.string("email")?.takeIf { it.isNotBlank() }
            ?: return failure(400, 40002, "phone or email is required")
        return endUser("contact:$contact")
    }

    private fun endUser(key: String) =
        success(buildJsonObject { put("end_user_id", endUsers.getOrPut(key) { "eu-${UUID.randomUUID()}" }) })

    private fun chat(conversation: Conversation, body: JsonObject): MockResponse {
        if (conversation.status == "closed") return failure(409, 40901, "Conversation is closed")
        val text = body.string("content")?.trim().orEmpty()
        if (text.isEmpty()) return failure(400, 40003, "content is required")
        val isAutoGreeting = body["is_auto_greeting"]?.jsonPrimitive?.contentOrNull == "true"
        val answer = if (isAutoGreeting) {
            setting("welcome_message")
        } else {
            conversation.messages += Message("user", text, conversation.messages.size + 1, false)
            "已收到您的消息：「$text」。这里是本地替身服务，共 ${text.length} 个字。"
        }
        val seqNo = conversation.messages.size + 1
        conversation.messages += Message("assistant", answer, seqNo, isAutoGreeting)
        conversation.updatedAt = Instant.now()
        val events = answer.chunked(6).map { buildJsonObject { put("type", "delta"); put("content", it) } } +
            buildJsonObject { put("type", "done"); put("message_seq_no", seqNo); put("current_mode", "ai") }
        return MockResponse.Builder()
            .setHeader("Content-Type", "text/event-stream")
            .body(events.joinToString("") { "data: $it\n\n" })
            .build()
    }

    private fun session(conversation: Conversation) = buildJsonObject {
        put("conversation_id", conversation.id)
        put("status", conversation.status)
    }

    private fun summary(conversation: Conversation) = buildJsonObject {
        put("conversation_id", conversation.id)
        put("status", conversation.status)
        put("message_count", conversation.messages.size)
        put("last_message_preview", conversation.messages.lastOrNull()?.content)
        put("created_at", conversation.createdAt.toString())
        put("updated_at", conversation.updatedAt.toString())
    }

    private fun success(data: JsonElement) = envelope(200, buildJsonObject { put("success", true); put("data", data) })

    private fun failure(code: Int, errorCode: Int, message: String) = envelope(
        code,
        buildJsonObject { put("success", false); put("error_code", errorCode); put("message", message) },
    )

    private fun envelope(code: Int, json: JsonObject) = MockResponse.Builder()
        .code(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .body(json.toString())
        .build()

    private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull
}

/** Writes a PKCS12 trust store holding [certificate], for clients' javax.net.ssl.trustStore. */
fun writeTrustStore(certificate: HeldCertificate, file: File, password: String) {
    val store = KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        setCertificateEntry("lili", certificate.certificate)
    }
    file.absoluteFile.parentFile.mkdirs()
    file.outputStream().use { store.store(it, password.toCharArray()) }
}

fun main() {
    val settings = Properties().apply {
        File(System.getProperty("lili.stub.settings", "stubs/lili-stub.properties")).reader().use(::load)
    }
    val stub = LiliStubServer(settings)
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    val trustStore = File(stub.setting("truststore")).absoluteFile
    writeTrustStore(certificate, trustStore, "changeit")
    val server = MockWebServer()
    server.dispatcher = stub
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
    server.start(InetAddress.getByName("localhost"), stub.setting("port").toInt())
    println("Lili stand-in chat service: ${server.url("/")} (publish token ${stub.setting("publish_token")})")
    println("Trust store for clients: -Djavax.net.ssl.trustStore=$trustStore -Djavax.net.ssl.trustStorePassword=changeit")
    Thread.currentThread().join()
}
