/*
 * Tests LiliClient against a fresh HTTPS MockWebServer per test. Each test queues canned JSON
 * envelopes or SSE streams with the LiliTestServer helpers, then runs client calls under
 * runBlocking. It then reads the recorded requests back with server.next() to check paths, query
 * strings, headers and bodies. Responses are served strictly in the order they were queued, so a
 * test must queue exactly what its calls will read, in call order. It must also call next() once
 * for every earlier request before it can inspect a later one. Closing the server after each test
 * keeps queued responses and recorded requests from reaching the next test.
 */
package ai.torletia.lili.core

import kotlinx.coroutines.runBlocking
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiliClientTest {
    /**
     * Set in setUp before every test and closed in tearDown, so each test starts with an empty
     * response queue and request log.
     */
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = LiliTestServer.start()
    }

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * The default token pub-1 is the value the tests expect to see in init, identify, resolve and
     * chat requests.
     */
    private fun client(token: String = "pub-1") =
        LiliClient.create(RuntimeEnvironment.getApplication(), server.apiBase, token)

    /**
     * The fields text is spliced in raw after bot_name, so it must start with a comma:
     * widget(",\"greeting_mode\":\"ai\"") enqueues {"bot_name":"Lili","greeting_mode":"ai"} inside
     * a success envelope.
     */
    private fun widget(fields: String = "") = server.ok("""{"bot_name":"Lili"$fields}""")

    /** A client whose anonymous visitor is prepared; the init and identify requests are consumed. */
    private fun prepared(): LiliClient {
        // The responses are queued in the order prepareChat asks for them: widget init first, then
        // identify. Identify returns end_user_id eu-1, which later tests expect back in the
        // X-End-User-Id header.
        widget()
        server.ok("""{"end_user_id":"eu-1"}""")
        return client().also { runBlocking { it.prepareChat(LiliVisitor.Anonymous) } }
            .also { server.next(); server.next() }
    }

    /**
     * Returns the thrown exception so callers can check its code and message, and fails the test
     * if the block completes or throws another type.
     */
    private fun failure(block: suspend () -> Unit): LiliException =
        assertThrows(LiliException::class.java) { runBlocking { block() } }

    @Test
    fun createAcceptsHttpsAndRefusesBadConfigOrOptions() {
        val created = LiliClient.create("https://chat.example/", "token")
        assertEquals(LiliConfig("https://chat.example/", "token"), created.config)
        // Each pair must be refused: an empty base, a base with a leading space, a plain http base
        // and a blank token.
        listOf("" to "t", " https://a" to "t", "http://a" to "t", "https://a" to " ").forEach { (base, token) ->
            assertThrows(IllegalArgumentException::class.java) { LiliClient.create(base, token) }
        }
        // copy is expected to run the same timeout checks as construction, refusing zero and
        // negative values.
        val options = LiliClientOptions()
        assertThrows(IllegalArgumentException::class.java) { options.copy(connectTimeoutMillis = 0) }
        assertThrows(IllegalArgumentException::class.java) { options.copy(readTimeoutMillis = -1) }
        assertThrows(IllegalArgumentException::class.java) { options.copy(writeTimeoutMillis = 0) }
    }

    @Test
    fun prepareAnonymousLoadsWidgetAndIdentifies() {
        widget(""","theme_color":"#112233","quick_questions":["Q1"],"greeting_mode":"ai"""")
        server.ok("""{"end_user_id":"eu-1"}""")
        val config = runBlocking { client().prepareChat(LiliVisitor.Anonymous) }
        assertEquals("Lili", config.botName)
        assertEquals(listOf("Q1"), config.quickQuestions)
        assertEquals("ai", config.greetingMode)
        // The first request is the widget init, which carries the token as a query parameter.
        assertEquals("/v1/client/widget/init?token=pub-1", server.next().target)
        val identify = server.next()
        assertEquals("/v1/client/visitor/identify", identify.target)
        assertTrue(identify.text.contains(""""publish_token":"pub-1""""))
        // An anonymous visitor still sends an external_id key, whose value is generated by the
        // client. Only the key is checked here, because the value varies.
        assertTrue(identify.text.contains(""""external_id":""""))
    }

    @Test
    fun visitorModeMismatchAndIdentityVerification() {
        widget(""","visitor_auth_mode":"external_id","identity_verification":true""")
        val client = client()
        assertEquals("visitor_mode_mismatch", failure { client.prepareChat(LiliVisitor.Anonymous) }.code)
        assertEquals(
            "identity_verification_required",
            failure { client.prepareChat(LiliVisitor.ExternalId("u-7")) }.code,
        )
        // Only an identify reply is queued here. This client is expected to reuse the widget
        // config from its first call, and the two failed calls send nothing. So the next two
        // recorded requests are the single init and this identify.
        server.ok("""{"end_user_id":"eu-7"}""")
        runBlocking { client.prepareChat(LiliVisitor.ExternalId("u-7", userHash = "h")) }
        server.next()
        assertTrue(server.next().text.contains(""""external_id":"u-7","user_hash":"h""""))

        widget(""","identity_verification":true""")
        val anonymous = client()
        // An anonymous visitor carries no hash, so verification fails before identify is sent.
        assertEquals("identity_verification_required", failure { anonymous.prepareChat(LiliVisitor.Anonymous) }.code)
        // A contact visitor against a widget that does not ask for contact collection is refused
        // as a mode mismatch.
        assertEquals(
            "visitor_mode_mismatch",
            failure { anonymous.prepareChat(LiliVisitor.Contact(phone = "1")) }.code,
        )
    }

    @Test
    fun contactVisitorIsRegisteredAndChatsWithoutIdentify() {
        widget(""","visitor_auth_mode":"collect_contact"""")
        server.ok("""{"end_user_id":"eu-c"}""")
        server.ok("""{"conversation_id":"c-1"}""")
        val client = client()
        // A contact with neither phone nor email fails as an argument error rather than as a
        // LiliException.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { client.prepareChat(LiliVisitor.Contact(nickname = "Ann")) }
        }
        runBlocking { client.prepareChat(LiliVisitor.Contact(phone = "123")) }
        assertEquals("c-1", runBlocking { client.newSession() }.id)
        server.next()
        val register = server.next()
        assertEquals("/v1/client/visitor/register", register.target)
        assertTrue(register.text.contains(""""phone":"123""""))
        // Unset contact fields are left out of the register body entirely, not sent as null.
        assertFalse(register.text.contains("email"))
        // The third request is newSession's resolve, which carries the id returned by register. No
        // identify is sent in between.
        assertEquals("eu-c", server.next().headers["X-End-User-Id"])
    }

    @Test
    fun anonymousIdIsKeptPerApiBaseAndToken() {
        // Every call builds a new client on the same server. Equal ids therefore show that the
        // anonymous id outlives a client instance, while a different token gets its own id.
        fun identifiedExternalId(token: String): String {
            widget()
            server.ok("""{"end_user_id":"eu"}""")
            runBlocking { client(token).prepareChat(LiliVisitor.Anonymous) }
            server.next()
            // Cuts the generated value out of the identify body, between "external_id":" and the
            // next quote.
            return server.next().text.substringAfter(""""external_id":"""").substringBefore('"')
        }
        val first = identifiedExternalId("pub-1")
        assertEquals(first, identifiedExternalId("pub-1"))
        assertNotEquals(first, identifiedExternalId("pub-2"))
    }

    @Test
    fun newSessionAsksForAFreshConversation() {
        val client = prepared()
        server.ok("""{"conversation_id":"c-9"}""")
        server.ok("""{"conversation_id":""}""")
        assertEquals(LiliSession("c-9"), runBlocking { client.newSession() })
        // A blank id from the server is replaced by a local one.
        assertTrue(runBlocking { client.newSession() }.id.isNotBlank())
        // Only the first resolve, the one that returned c-9, is inspected.
        val resolve = server.next()
        // force_new=true asks the server for a new conversation instead of reusing an active one.
        assertEquals("/v1/client/session/resolve?publish_token=pub-1&force_new=true", resolve.target)
        assertEquals("PublishToken pub-1", resolve.headers["Authorization"])
        assertEquals("eu-1", resolve.headers["X-End-User-Id"])
    }

    @Test
    fun closeSessionReportsClosedWhenTheServerSendsNoData() {
        val client = prepared()
        // ok() defaults data to null. The envelope is then {"success":true,"data":null}, and the
        // client is expected to fill in the id it was given and the status closed.
        server.ok()
        assertEquals(LiliSession("c-9", "closed"), runBlocking { client.closeSession("c-9") })
        val close = server.next()
        assertEquals("/v1/client/session/close", close.target)
        assertEquals("""{"conversation_id":"c-9"}""", close.text)
    }

    @Test
    fun listConversationsDropsItemsWithoutIdAndReadsTimes() {
        val client = prepared()
        server.ok(
            """{"items":[
                {"conversation_id":"c-2","status":"closed","message_count":3,"last_message_preview":"hi",
                 "created_at":"2024-05-01T10:00:00Z","updated_at":"2024-05-01T10:00:01.123456"},
                {"conversation_id":" "},{"status":"active"}],"total":45,"page":2,"size":20}""",
        )
        val page = runBlocking { client.listConversations(2, 20) }
        assertEquals("/v1/client/session/conversations?publish_token=pub-1&page=2&size=20", server.next().target)
        // Of the three items, the one with a blank id and the one with no id are dropped.
        assertEquals(1, page.items.size)
        val conversation = page.items.single()
        assertTrue(conversation.isClosed)
        assertEquals(3, conversation.messageCount)
        // created_at carries a Z and becomes 1714557600000 ms since the epoch.
        assertEquals(1714557600000L, conversation.createdAtMillis)
        // updated_at has no zone and is read as UTC. It lands 1 s and 123 ms after created_at,
        // since the .123456 fraction yields 123 ms.
        assertEquals(1714557601123L, conversation.updatedAtMillis)
        assertEquals(45, page.total)
        // Page 0 is refused, and so is a size of 101.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { client.listConversations(0) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { client.listConversations(1, 101) } }
    }

    @Test
    fun loadHistoryShowsVisibleMessagesAndAgentTranslations() {
        val client = prepared()
        server.ok(
            """{"messages":[
                {"role":"user","content":"Hello","seq_no":1},
                {"role":"assistant","content":" ","seq_no":2},
                {"role":"tool","content":"internal","seq_no":3},
                {"role":"assistant","content":{"text":"Hi there"},"seq_no":4},
                {"role":"agent","content":"Bonjour","translated_content":"你好","seq_no":5}]}""",
        )
        val history = runBlocking { client.loadHistory("c-1") }
        assertEquals("/v1/client/conversations/history?conversation_id=c-1", server.next().target)
        // The blank assistant reply and the tool message are hidden. Object content is read from
        // its text field, and the agent message shows its translated_content. Ids are formed as
        // history-<seq_no>.
        assertEquals(
            listOf(
                LiliMessage("history-1", LiliMessageRole.User, "Hello", seqNo = 1),
                LiliMessage("history-4", LiliMessageRole.Assistant, "Hi there", seqNo = 4),
                LiliMessage("history-5", LiliMessageRole.Agent, "你好", seqNo = 5),
            ),
            history,
        )
    }

    @Test
    fun sendMessageJoinsDeltasUntilDone() {
        val client = prepared()
        server.sse(
            """{"type":"delta","content":"Hel"}""",
            """{"type":"tool","tool_name":"search","status":"running"}""",
            """{"type":"delta","content":"lo"}""",
            """{"type":"done","message_seq_no":8,"follow_ups":["More?"],"mode_changed":"human","suggest_close":true}""",
        )
        val result = runBlocking { client.sendMessage("c-1", "Hi") }
        val request = server.next()
        assertEquals("/v1/client/chat/stream", request.target)
        // The chat body carries the token as publish_token, in addition to the conversation id and
        // content.
        assertEquals("""{"conversation_id":"c-1","content":"Hi","publish_token":"pub-1"}""", request.text)
        // The deltas Hel and lo join into Hello, and the tool event adds no text. The done event
        // gives seq 8, hence id assistant-8. mode_changed also becomes currentMode.
        assertEquals(
            LiliChatResult(
                sessionId = "c-1",
                message = LiliMessage("assistant-8", LiliMessageRole.Assistant, "Hello", seqNo = 8),
                followUps = listOf("More?"),
                currentMode = "human",
                modeChanged = "human",
                suggestedClose = true,
            ),
            result,
        )
    }

    @Test
    fun streamReplacedReplyForwardedTransferErrorAndEarlyEnd() {
        val client = prepared()
        server.sse("""{"type":"delta","content":"draft"}""", """{"type":"done","replaced_reply":"Final"}""")
        // replaced_reply in done overrides the streamed draft text.
        assertEquals("Final", runBlocking { client.sendMessage("c-1", "a") }.message?.text)

        server.sse(
            """{"type":"transfer","target_bot_id":"b2","transfer_message":"转给售后"}""",
            """{"type":"forwarded","mode":"human"}""",
            """{"type":"delta","content":"never read"}""",
        )
        // A forwarded event ends the reply: the later delta is never read, there is no message,
        // and both events become notices in arrival order.
        val forwarded = runBlocking { client.sendMessage("c-1", "b") }
        assertNull(forwarded.message)
        assertEquals("human", forwarded.modeChanged)
        assertEquals(
            listOf(LiliNotice("转给售后", LiliNoticeType.Transfer), LiliNotice("已转接人工客服。", LiliNoticeType.Forwarded)),
            forwarded.notices,
        )

        server.sse("""{"type":"delta","content":"x"}""", """{"type":"error","error_code":42901,"message":"Too many"}""")
        // An error event fails the call even after text has arrived. The numeric error_code
        // becomes the string code.
        val error = failure { client.sendMessage("c-1", "c") }
        assertEquals("42901" to "Too many", error.code to error.message)

        server.sse("""{"type":"delta","content":"Partial"}""", """{"type":"streaming_done","current_mode":"ai"}""")
        // A stream that stops at streaming_done without done still yields the partial text, but
        // with no seqNo.
        val partial = runBlocking { client.sendMessage("c-1", "d") }
        assertEquals("Partial", partial.message?.text)
        assertNull(partial.message?.seqNo)

        server.sse("not json")
        // A data line that is not JSON fails the call with invalid_stream_event.
        assertEquals("invalid_stream_event", failure { client.sendMessage("c-1", "e") }.code)
    }

    @Test
    fun sendAutoGreetingMarksTheRequest() {
        val client = prepared()
        server.sse("""{"type":"delta","content":"欢迎"}""", """{"type":"done","message_seq_no":1}""")
        assertEquals("欢迎", runBlocking { client.sendAutoGreeting("c-1") }.message?.text)
        // The greeting request sends a fixed content and adds is_auto_greeting: true after the
        // token.
        assertEquals(
            """{"conversation_id":"c-1","content":"你好","publish_token":"pub-1","is_auto_greeting":true}""",
            server.next().text,
        )
    }

    @Test
    fun destroyedClientRefusesCalls() {
        val client = prepared()
        client.destroy()
        // A second destroy is expected not to throw.
        client.destroy()
        assertThrows(IllegalStateException::class.java) { runBlocking { client.newSession() } }
        assertThrows(IllegalStateException::class.java) { runBlocking { client.prepareChat(LiliVisitor.Anonymous) } }
        // Two requests means only the init and identify from prepared() reached the server. The
        // refused calls sent nothing.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun serverAndHttpErrorsBecomeLiliException() {
        // One client serves all six cases, so a failed widget load must not be cached: each call
        // sends a new init and reads the next queued response.
        val client = client()
        fun prepareError(): Pair<String, String> =
            failure { client.prepareChat(LiliVisitor.Anonymous) }.let { it.code to it.message }

        server.body("""{"success":false,"error_code":40101,"message":"bad token"}""", code = 401)
        assertEquals("40101" to "bad token", prepareError())
        server.body("<html>down</html>", code = 503)
        // A non-JSON error body falls back to the HTTP status as both code and message.
        assertEquals("503" to "HTTP 503", prepareError())
        server.body("""{"success":false,"error_code":40001,"message":"disabled"}""")
        // A 200 status with success false still fails, using the envelope's code and message.
        assertEquals("40001" to "disabled", prepareError())
        server.body("""{"success":false}""")
        // A failed envelope without error_code or message gets the generic api_error code and
        // message.
        assertEquals("api_error" to "Lili API request failed", prepareError())
        server.ok()
        // A success envelope with null data is refused, as is a body that is not valid JSON.
        assertEquals("invalid_response", prepareError().first)
        server.body("{oops")
        assertEquals("invalid_response", prepareError().first)
    }
}
