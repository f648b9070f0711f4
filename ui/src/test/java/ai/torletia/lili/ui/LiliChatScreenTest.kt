/*
 * Robolectric Compose tests drive LiliChatScreen against a MockWebServer whose responses are
 * queued in the order the screen requests them: widget init, identify, then either a conversation
 * list followed by messages or a session resolve. open queues these and then assigns a fresh
 * client, which recomposes the single content set by setScreen. show also waits until the
 * connecting text is gone and drains the recorded opening requests, so that later server.next
 * calls return only requests made by the test body. All waiting goes through compose.waitUntil on
 * screen text, toasts or request counts.
 */
package ai.torletia.lili.ui

import ai.torletia.lili.core.LiliClient
import ai.torletia.lili.core.LiliTestServer
import ai.torletia.lili.core.LiliVisitor
import ai.torletia.lili.core.apiBase
import ai.torletia.lili.core.body
import ai.torletia.lili.core.next
import ai.torletia.lili.core.ok
import ai.torletia.lili.core.sse
import ai.torletia.lili.core.text
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import javax.swing.SwingUtilities
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiliChatScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: MockWebServer
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Held in Compose state so that assigning a new client in open recomposes the existing content
     * into a fresh screen, and null renders nothing.
     */
    private var client by mutableStateOf<LiliClient?>(null)

    @Before
    fun setUp() {
        server = LiliTestServer.start()
        // The screen's coroutines run on the AWT thread; Toast needs a Looper there.
        SwingUtilities.invokeAndWait { if (Looper.myLooper() == null) Looper.prepare() }
    }

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * Content is set once per test, and later openings swap the client instead of calling this
     * again.
     */
    private fun setScreen(configuration: LiliChatConfiguration, callbacks: LiliChatCallbacks) = compose.setContent {
        CompositionLocalProvider(LocalContext provides context) {
            client?.let { LiliChatScreen(it, LiliVisitor.Anonymous, configuration = configuration, callbacks = callbacks) }
        }
    }

    /** Enqueues widget init and identify, then [opening]; the screen gets a new client. */
    private fun open(widget: String = "", opening: () -> Unit = ::openNew) {
        // The widget text is spliced in after welcome_message, so it must begin with a comma, as
        // in ,"theme_color":"#16a34a".
        server.ok("""{"bot_name":"小助手","welcome_message":"您好，请问有什么可以帮您？"$widget}""")
        server.ok("""{"end_user_id":"eu-1"}""")
        opening()
        // The client is created last so that every response is already queued when its first
        // request arrives.
        client = LiliClient.create(context, server.apiBase, "pub-1")
    }

    /** No conversation exists yet, so a new one is opened. */
    private fun openNew() {
        // Page 1 with total 0 and no ids is an empty list, so the screen resolves a new session
        // and receives c-new.
        conversations(1, 0)
        server.ok("""{"conversation_id":"c-new"}""")
    }

    private fun show(
        widget: String = "",
        configuration: LiliChatConfiguration = LiliChatConfiguration(),
        callbacks: LiliChatCallbacks = LiliChatCallbacks.None,
        opening: () -> Unit = ::openNew,
    ) {
        open(widget, opening)
        setScreen(configuration, callbacks)
        waitForOpen()
        // requestCount here covers every opening request, so dropping that many leaves the first
        // request from the test body at the head.
        skipRequests(server.requestCount)
    }

    /**
     * Each id becomes a closed conversation previewed as "预览 <id>". Size is fixed at 20, so a
     * total of 21 yields two pages.
     */
    private fun conversations(page: Int, total: Int, vararg ids: String) = server.ok(
        """{"items":[${ids.joinToString { """{"conversation_id":"$it","status":"closed","last_message_preview":"预览 $it"}""" }}],
            "total":$total,"page":$page,"size":20}""",
    )

    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

    private fun waitFor(text: String) = compose.waitUntil(10_000) { count(text) > 0 }

    private fun waitForOpen() = compose.waitUntil(10_000) { count("连接中", substring = true) == 0 }

    private fun waitForToast(text: String) = compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    private fun skipRequests(count: Int) = repeat(count) { server.next() }

    private fun send(text: String) {
        compose.onNodeWithText("输入消息").performTextInput(text)
        compose.onNodeWithText("发送").performClick()
    }

    /**
     * Pixel (0, 0) of the node showing the bot name, compared against the header colour.
     */
    private fun headerColor() = compose.onNodeWithText("小助手").captureToImage().toPixelMap()[0, 0]

    @Test
    fun opensLatestConversationWithItsHistory() {
        // This opening returns one existing conversation, so the screen loads its messages instead
        // of resolving a new session.
        show(widget = ""","theme_color":"#16a34a","quick_questions":["怎么退货？"]""") {
            conversations(1, 1, "c-1")
            server.ok("""{"messages":[{"role":"user","content":"旧问题","seq_no":1},{"role":"assistant","content":"旧回答","seq_no":2}]}""")
        }
        compose.onNodeWithText("已结束 · 匿名访问").assertExists()
        compose.onNodeWithText("旧问题").assertExists()
        compose.onNodeWithText("旧回答").assertExists()
        compose.onNodeWithText("怎么退货？").assertIsNotEnabled()
        compose.onNodeWithText("您好，请问有什么可以帮您？").assertDoesNotExist()
        // With LiliChatCallbacks.None there is no clear action; clearSessionActionCallsTheApp
        // shows that it appears once a callback is given.
        compose.onNodeWithText("清除").assertDoesNotExist()
        // parseThemeColor turns #16a34a into 0xFF16A34A by adding full alpha.
        assertEquals(Color(0xFF16A34A), headerColor())
    }

    @Test
    fun opensConversationWithTheOpeningMessageOfItsGreetingMode() {
        val configuration = LiliChatConfiguration(initialConversationMode = LiliInitialConversationMode.NewConversation)
        val newSession = { server.ok("""{"conversation_id":"c-new"}""") }
        // Static mode with an empty welcome message falls back to the built-in opening text.
        show(widget = ""","greeting_mode":"static","welcome_message":""""", configuration = configuration, opening = newSession)
        waitFor("欢迎使用 Lili 客服聊天。")
        listOf(
            ""","greeting_mode":"ai"""" to "您好，请问有什么可以帮您？",
            ""","greeting_mode":"ai","welcome_message":""""" to null,
            ""","greeting_mode":"none"""" to null,
        ).forEach { (widget, opening) ->
            val before = server.requestCount
            // The three expected requests are init, identify and resolve, since NewConversation
            // mode skips the list.
            open(widget, newSession)
            // The screen's effects run on this thread: wait through the rule, not on the server.
            compose.waitUntil(10_000) { server.requestCount == before + 3 }
            waitForOpen()
            opening?.let { waitFor(it) }
            // Summing both texts checks that exactly one opening message, or none, is shown, never
            // both.
            assertEquals(if (opening == null) 0 else 1, count("您好，请问有什么可以帮您？") + count("欢迎使用 Lili 客服聊天。"))
        }
    }

    @Test
    fun showsErrorBannerWhenOpeningFails() {
        // A 401 on widget init puts the body's message in a banner while 新会话 stays usable.
        server.body("""{"success":false,"error_code":40101,"message":"发布令牌无效"}""", code = 401)
        client = LiliClient.create(context, server.apiBase, "bad")
        setScreen(LiliChatConfiguration(), LiliChatCallbacks.None)
        waitFor("发布令牌无效")
        compose.onNodeWithText("新会话").assertIsEnabled()
    }

    @Test
    fun sendsTypedMessageThenShowsAnswerNoticesOrFailure() {
        show()
        // The delay slows the stream enough for the 正在回复... indicator to be seen before the deltas
        // arrive.
        server.sse(
            """{"type":"transfer","target_bot_id":"b2","transfer_message":"已转给售后助手"}""",
            """{"type":"delta","content":"您的订单"}""",
            """{"type":"delta","content":"已发货"}""",
            """{"type":"done","message_seq_no":2,"suggest_close":true}""",
            delayMillis = 800,
        )
        send("订单到哪了？")
        waitFor("正在回复...")
        compose.onNodeWithText("订单到哪了？").assertExists()
        // The two deltas join into one answer bubble.
        waitFor("您的订单已发货")
        compose.onNodeWithText("已转给售后助手").assertExists()
        compose.onNodeWithText("本轮问题已处理完成，可以结束会话。").assertExists()
        assertEquals(0, count("正在回复..."))
        // The first request after opening is the chat post, carrying the session id and the typed
        // text.
        assertTrue(server.next().text.contains(""""conversation_id":"c-new","content":"订单到哪了？""""))

        server.sse("""{"type":"error","error_code":50001,"message":"服务繁忙"}""")
        send("还在吗？")
        waitFor("服务繁忙")
        compose.onNodeWithText("发送失败").assertExists()
    }

    @Test
    fun sendsQuickQuestion() {
        show(widget = ""","quick_questions":["怎么退货？"]""")
        server.sse("""{"type":"delta","content":"七天内可退"}""", """{"type":"done"}""")
        compose.onNodeWithText("怎么退货？").performClick()
        waitFor("七天内可退")
        assertTrue(server.next().text.contains(""""content":"怎么退货？""""))
    }

    @Test
    fun historyDialogPagesAndShowsThePickedConversation() {
        show()
        // Queued before the dialog opens: two list pages, then the messages of the picked
        // conversation.
        conversations(1, 21, "c-1")
        conversations(2, 21, "c-2")
        server.ok("""{"messages":[{"role":"user","content":"第二个会话的问题","seq_no":1}]}""")
        compose.onNodeWithText("历史").performClick()
        waitFor("加载更多")
        compose.onNodeWithText("预览 c-1").assertExists()
        compose.onNodeWithText("加载更多").performClick()
        waitFor("预览 c-2")
        compose.onNodeWithText("预览 c-1").assertExists()
        // Page 2 of 21 at 20 a page is the last: no more to load.
        compose.onNodeWithText("加载更多").assertDoesNotExist()
        assertTrue(server.next().target.endsWith("page=1&size=20"))
        assertTrue(server.next().target.endsWith("page=2&size=20"))
        compose.onNodeWithText("预览 c-2").performClick()
        waitFor("第二个会话的问题")
        // Picking a conversation closes the dialog.
        compose.onNodeWithText("历史会话").assertDoesNotExist()
        // The picked conversation is closed, so the input is off.
        compose.onNodeWithText("会话已结束，请新建会话").assertExists()
    }

    @Test
    fun newSessionShowsToastAndOpeningMessage() {
        show()
        server.ok("""{"conversation_id":"c-2"}""")
        compose.onNodeWithText("新会话").performClick()
        waitForToast("已开始新会话")
        waitFor("您好，请问有什么可以帮您？")
        assertTrue(server.next().target.contains("/session/resolve"))
    }

    @Test
    fun closeSessionShowsToastAndTurnsInputOff() {
        show()
        server.ok()
        compose.onNodeWithText("结束").performClick()
        waitForToast("会话已结束")
        waitFor("会话已结束，请新建会话")
        compose.onNodeWithText("发送").assertIsNotEnabled()
        compose.onNodeWithText("结束").assertIsNotEnabled()
        // The close request body holds only the session id.
        assertEquals("""{"conversation_id":"c-new"}""", server.next().text)
    }

    @Test
    fun clearSessionActionCallsTheApp() {
        var cleared = 0
        show(callbacks = LiliChatCallbacks { cleared++ })
        compose.onNodeWithText("清除").performClick()
        // runOnIdle lets the click settle before the count is read.
        compose.runOnIdle { assertEquals(1, cleared) }
    }

    @Test
    fun appAccentWinsOverServerColourOnTheAppBackground() {
        val style = LiliChatStyle(accentColor = Color(0xFFDC2626), screenBackgroundColor = Color(0xFFFEF3C7))
        show(widget = ""","theme_color":"#16a34a"""", configuration = LiliChatConfiguration(style = style))
        assertEquals(Color(0xFFDC2626), headerColor())
        val screen = compose.onRoot().captureToImage().toPixelMap()
        // The point sampled 2 px from the right edge at mid-height shows the app's screen
        // background.
        assertEquals(Color(0xFFFEF3C7), screen[screen.width - 2, screen.height / 2])
    }
}
