// The library's example: the Android host's part and no more. Robolectric plays the device, a Compose
// desktop window plays the app's screen. Settings are system properties (lili.apiBase, lili.publishToken,
// lili.visitor = anonymous | external_id | contact, lili.externalId, lili.userHash, lili.phone, lili.email,
// lili.initialConversationMode = LatestConversation | NewConversation).
package ai.torletia.lili.example

import ai.torletia.lili.core.LiliClient
import ai.torletia.lili.core.LiliVisitor
import ai.torletia.lili.ui.LiliChatCallbacks
import ai.torletia.lili.ui.LiliChatConfiguration
import ai.torletia.lili.ui.LiliChatScreen
import ai.torletia.lili.ui.LiliInitialConversationMode
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Only an absent property falls back to the default. A property set to an empty string is returned
 * as an empty string.
 */
private fun setting(name: String, default: String): String = System.getProperty("lili.$name") ?: default

/**
 * Running as a Robolectric test gives the example an Android Application and Context on a desktop
 * JVM. Config pins SDK 35.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LiliExample {
    @Test
    fun show() {
        // Robolectric sets headless; the window needs a display. Toast needs a Looper on the AWT thread.
        System.setProperty("java.awt.headless", "false")
        // invokeAndWait blocks until the AWT thread has a Looper. The null check matters because
        // Looper.prepare throws if the thread already has one.
        SwingUtilities.invokeAndWait { if (Looper.myLooper() == null) Looper.prepare() }
        val context = RuntimeEnvironment.getApplication()
        val client = LiliClient.create(
            context,
            setting("apiBase", "https://localhost:8443/"),
            setting("publishToken", "demo-publish-token"),
        )
        // Any unrecognised visitor value falls back to Anonymous. userHash, phone and email stay
        // null when their properties are unset.
        val visitor = when (setting("visitor", "anonymous")) {
            "external_id" -> LiliVisitor.ExternalId(setting("externalId", "demo-user"), userHash = System.getProperty("lili.userHash"))
            "contact" -> LiliVisitor.Contact(phone = System.getProperty("lili.phone"), email = System.getProperty("lili.email"))
            else -> LiliVisitor.Anonymous
        }
        // valueOf needs the exact enum name: LatestConversation works, while latestConversation
        // throws IllegalArgumentException.
        val configuration = LiliChatConfiguration(
            initialConversationMode = LiliInitialConversationMode.valueOf(setting("initialConversationMode", "LatestConversation")),
        )
        // With exitProcessOnExit false, application returns after exitApplication, so show() ends
        // and JUnit can report the result.
        application(exitProcessOnExit = false) {
            // The close-window button and the screen's clear-session callback share this close
            // action, so the client is destroyed either way before the window closes.
            val close = {
                client.destroy()
                exitApplication()
            }
            Window(onCloseRequest = close, title = "Lili") {
                // LiliChatScreen gets its Context from LocalContext. Without this provider,
                // reading it fails with the error from its default factory.
                CompositionLocalProvider(LocalContext provides context) {
                    LiliChatScreen(client, visitor, configuration = configuration, callbacks = LiliChatCallbacks { close() })
                }
            }
        }
    }
}

fun main() {
    // Running the test class through JUnitCore lets the example start as a plain program. Failure
    // traces are printed, and the exit code is 0 only on success.
    val result = JUnitCore.runClasses(LiliExample::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
