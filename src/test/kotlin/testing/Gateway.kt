/*
 * Shared test helpers. start runs an HTTPS MockWebServer on port 443 whose certificate the default
 * HttpsURLConnection socket factory trusts. setUpFactory fills ObjectFactory with fixed values,
 * answer queues one response, and storedEvents reads back the analytics events the SDK has stored.
 * Each server has to be shut down after its test, since another server cannot bind the same port
 * while it runs.
 */
package testing

import app.sdk.core.ObjectFactory
import config.AnalyticsManagerConfig
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** The gateway stand-in: an HTTPS server on port 443 for the hosts that src/test/resources/hosts maps here. */
object Gateway {
    /**
     * One self-signed certificate names every host the environments use, so hostname checks pass
     * for each.
     */
    private val certificate = HeldCertificate.Builder().apply {
        listOf("localhost", "api.example", "uat.simulator.example", "stage.api.example", "stage.simulator.example")
            .forEach { addSubjectAlternativeName(it) }
    }.build()

    fun start(): MockWebServer {
        // This replaces the process-wide default, so every later HttpsURLConnection trusts this
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        return MockWebServer().apply {
            // false means the server is not used as a tunnel proxy.
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            // Port 443 lets https URLs without a port reach this server.
            start(443)
        }
    }

    /** Sets the factory up as a merchant's app does, with a token and the caller's values. */
    fun setUpFactory(): ObjectFactory {
        ObjectFactory.init(RuntimeEnvironment.getApplication())
        mapOf(
            "KEY_PRIMER_TOKEN" to "tok", "transactionId" to "T1", "merchantOrderId" to "O1",
            "merchantUserId" to "U1", "flowId" to "F1",
        ).forEach { (key, value) -> ObjectFactory.setValue(key, value) }
        // ObjectFactory keeps values across tests, so the keys that tests change are reset to null
        // here.
        listOf("environment", "mappingIdDisabled", "isOBearerToken", "merchantType").forEach { ObjectFactory.setValue(it, null) }
        return ObjectFactory
    }
}

fun MockWebServer.answer(code: Int, body: String = "") = enqueue(MockResponse().setResponseCode(code).setBody(body))

/** The events that the SDK has stored and not yet sent, oldest first. */
fun storedEvents() = AnalyticsManagerConfig().getPreferences().getString("1bca992e", null)!!.split("@%#").map { JSONObject(it) }
