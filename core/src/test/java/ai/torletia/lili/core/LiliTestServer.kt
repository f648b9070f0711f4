package ai.torletia.lili.core

import ai.torletia.lili.stub.writeTrustStore
import java.io.File
import java.util.concurrent.TimeUnit
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * HTTPS MockWebServer for tests. Its certificate is written to the PKCS12 trust store that
 * surefire names in javax.net.ssl.trustStore, so the client's default OkHttpClient trusts it.
 */
object LiliTestServer {
    private val certificate: HeldCertificate by lazy {
        HeldCertificate.Builder().addSubjectAlternativeName("localhost").build().also {
            writeTrustStore(it, File(System.getProperty("javax.net.ssl.trustStore")), System.getProperty("javax.net.ssl.trustStorePassword"))
        }
    }

    fun start(): MockWebServer = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        start()
    }
}

val MockWebServer.apiBase: String
    get() = url("/").toString()

/** Enqueues a successful envelope around [data] (raw JSON). */
fun MockWebServer.ok(data: String = "null") = body("""{"success":true,"data":$data}""")

fun MockWebServer.body(body: String, code: Int = 200) =
    enqueue(MockResponse.Builder().code(code).body(body).build())

/** Enqueues an SSE chat stream, one `data:` line per event, its headers sent after [delayMillis]. */
fun MockWebServer.sse(vararg events: String, delayMillis: Long = 0) = enqueue(
    MockResponse.Builder()
        .headersDelay(delayMillis, TimeUnit.MILLISECONDS)
        .setHeader("Content-Type", "text/event-stream")
        .body(events.joinToString("") { "data: $it\n\n" })
        .build(),
)

fun MockWebServer.next(): RecordedRequest = checkNotNull(takeRequest(10, TimeUnit.SECONDS)) { "no request" }

val RecordedRequest.text: String
    get() = body?.utf8().orEmpty()
