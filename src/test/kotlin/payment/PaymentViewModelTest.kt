/*
 * Drives PaymentViewModel from submitPayment to its navigation event against the Gateway server.
 * It checks which endpoints and Authorization scheme are used, how card details are encrypted,
 * which screen each answer leads to, how failures become ErrorScreen, and that clearing the view
 * model cancels a running call. Each view model is built from a Bundle holding the request (token
 * "ptok", payment mode JSON and flow), an SdkContext and the package to open intents with. pay
 * queues the answers, submits, then joins the children of job so the assertions see the finished
 * state.
 */
package payment

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.lifecycle.ViewModelStore
import app.sdk.core.ObjectFactory
import app.sdk.util.MerchantType
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import kotlinx.coroutines.runBlocking
import models.B2bPgV2RequestInternal
import navigation.ErrorScreen
import navigation.IntentApp
import navigation.RedirectScreen
import navigation.ResultScreen
import navigation.UpiCollectScreen
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.SdkContext
import testing.Gateway
import testing.answer
import testing.storedEvents

@RunWith(RobolectricTestRunner::class)
class PaymentViewModelTest {
    private lateinit var server: MockWebServer
    private val upi = """{"type":"UPI_INTENT","vpa":"a@b"}"""
    /**
     * The card mode holds the number and CVV in clear; the view model sends them only encrypted.
     */
    private val card = """{"cardDetails":{"cardNumber":"4111111111111111","cvv":"123","cardHolderName":"Ann Lee",""" +
        """"expiry":{"month":"09","year":"2031"}},"merchantUserId":"MU7"}"""

    @Before
    fun setUp() {
        server = Gateway.start()
        Gateway.setUpFactory()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * "openIntentWithApp" is the package that an IntentApp destination carries.
     */
    private fun viewModel(flow: String, mode: String) = PaymentViewModel(ObjectFactory, Bundle().apply {
        putSerializable("request", B2bPgV2RequestInternal("ptok", mode, flow))
        putParcelable("sdk_context", SdkContext())
        putString("openIntentWithApp", "com.example.wallet")
    })

    /**
     * Answers are queued before submitPayment so the calls find them. submitPayment(null, true)
     * fetches the answer, and joining job's children waits for the launched coroutines.
     */
    private fun pay(flow: String, mode: String, vararg answers: Pair<Int, String>) = viewModel(flow, mode).apply {
        answers.forEach { (code, body) -> server.answer(code, body) }
        submitPayment(null, true)
        runBlocking { job.children.forEach { it.join() } }
    }

    private fun PaymentViewModel.destination() = navigationEvent.value!!.destination

    private fun names() = storedEvents().map { it.getString("eventName") }

    @Test
    fun cardPaymentEncryptsTheCardUnderTheFetchedKeyThenPays() {
        // B2B_PARTNER moves the paths under /apis/b2b-pg, and isOBearerToken makes the scheme
        // "O-Bearer". The pay-page test shows /apis/pg and "Bearer" when neither is set.
        ObjectFactory.setValue("merchantType", MerchantType.B2B_PARTNER)
        ObjectFactory.setValue("isOBearerToken", true)
        // A fresh 2048-bit RSA pair whose public key is served Base64-encoded, so the test can
        // decrypt with the private key.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val key = Base64.getEncoder().encodeToString(keys.public.encoded)
        val vm = pay("CARD", card, 200 to """{"encryptionKey":"$key","keyId":42}""", 200 to """{"state":"PENDING"}""")

        val keyCall = server.takeRequest()
        assertEquals("GET /apis/b2b-pg/payments/v2/sdk/encryption-key", "${keyCall.method} ${keyCall.path}")
        val payCall = server.takeRequest()
        assertEquals("POST /apis/b2b-pg/payments/v2/sdk/pay", "${payCall.method} ${payCall.path}")
        listOf(keyCall, payCall).forEach { assertEquals("O-Bearer ptok", it.getHeader("Authorization")) }
        val body = JSONObject(payCall.body.readUtf8())
        val mode = body.getJSONObject("paymentMode")
        val details = mode.getJSONObject("cardDetails")
        // Decrypting with RSA/ECB/PKCS1Padding shows that the number and the CVV were each
        // encrypted separately under the fetched key.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        val plain = { field: String -> String(cipher.doFinal(Base64.getDecoder().decode(details.getString(field)))) }
        assertEquals("4111111111111111 123", plain("encryptedCardNumber") + " " + plain("encryptedCvv"))
        // The clear number and CVV are removed, while the holder name and expiry are sent as
        // given. keyId 42 comes back as encryptionKeyId, and authMode "3DS" is added.
        assertFalse(details.has("cardNumber") || details.has("cvv"))
        assertEquals(42L, details.getLong("encryptionKeyId"))
        val expiry = details.getJSONObject("expiry")
        assertEquals("Ann Lee 09/2031", "${details.getString("cardHolderName")} ${expiry.getString("month")}/${expiry.getString("year")}")
        assertEquals("CARD 3DS MU7", listOf("type", "authMode", "merchantUserId").joinToString(" ") { mode.getString(it) })
        assertEquals("ANDROID", body.getJSONObject("sdkContext").getString("platform"))

        // The pay answer has neither intentUrl nor redirectUrl, so its body goes to ResultScreen
        // unchanged.
        assertEquals(ResultScreen("""{"state":"PENDING"}"""), vm.destination())
        assertEquals(false, vm.loadingState.value)
        assertEquals(
            listOf("API_CALL_STARTED", "FETCH_ENCRYPTION_KEY_API_CALL_STARTED", "FETCH_ENCRYPTION_KEY_API_CALL_SUCCESS", "API_CALL_SUCCESS")
                .map { "B2B_PG_$it" },
            names(),
        )
    }

    @Test
    fun payPagePaysUnderCheckoutAndHandsTheMappingIdAndFlowIdToTheRedirect() {
        val vm = pay("PAY_PAGE", """{"type":"PAY_PAGE"}""", 200 to """{"redirectUrl":"https://pay.example/r"}""", 200 to """{"mappingId":"M9"}""")
        val payCall = server.takeRequest()
        assertEquals("POST /apis/pg/checkout/v2/sdk/pay", "${payCall.method} ${payCall.path}")
        assertEquals("Bearer ptok", payCall.getHeader("Authorization"))
        // The timeout makes the test fail instead of waiting forever if the mapping-id call never
        // comes.
        assertEquals("/apis/pg/payments/v2/sdk/mapping-id", server.takeRequest(5, TimeUnit.SECONDS)?.path)
        assertEquals(RedirectScreen("https://pay.example/r", vm.paymentState), vm.destination())
        // The payload holds the id made on the device, not the server's "M9". flowId "F1" comes
        // from setUpFactory.
        val mappingId = JSONObject(vm.paymentState.mappingPayload!!).getString("mappingId")
        assertTrue(mappingId, mappingId.matches(Regex("SIMP[0-9A-F]{32}")))
        assertEquals("F1", vm.paymentState.flowId)
    }

    @Test
    fun answersRouteByPriorityWhetherFetchedOrPassedIn() {
        // The cases run in priority order. paymentModeType upi_collect wins over an intentUrl, and
        // an intentUrl wins over a redirectUrl and opens the bundle's package. A blank intentUrl
        // falls through to the redirect. An empty redirectUrl and a body that is not JSON both go
        // to ResultScreen with the raw body.
        val cases = listOf<Pair<String, (PaymentViewModel) -> Any>>(
            """{"paymentModeType":"upi_collect","intentUrl":"upi://pay"}""" to { _ -> UpiCollectScreen },
            """{"intentUrl":"upi://pay","redirectUrl":"https://r.example"}""" to { _ -> IntentApp("upi://pay", "com.example.wallet") },
            """{"intentUrl":" ","redirectUrl":"https://r.example"}""" to { vm -> RedirectScreen("https://r.example", vm.paymentState) },
            """{"redirectUrl":""}""" to { _ -> ResultScreen("""{"redirectUrl":""}""") },
            "not json" to { _ -> ResultScreen("not json") },
        )
        for ((answer, expected) in cases) {
            val fetched = pay("UPI_INTENT", upi, 200 to answer)
            val call = server.takeRequest()
            assertEquals("/apis/pg/payments/v2/sdk/pay Bearer ptok", "${call.path} ${call.getHeader("Authorization")}")
            // The request's payment mode is sent unchanged.
            assertEquals(JSONObject(upi).toString(), JSONObject(call.body.readUtf8()).getJSONObject("paymentMode").toString())
            assertEquals(answer, expected(fetched), fetched.destination())
            assertEquals(false, fetched.loadingState.value)

            // An answer passed in with false is routed the same way without a request. That is why
            // requests and API_CALL_STARTED events both number one per case.
            val passed = viewModel("UPI_INTENT", upi).apply { submitPayment(answer, false) }
            assertEquals(answer, expected(passed), passed.destination())
            assertEquals(false, passed.loadingState.value)
        }
        assertEquals(cases.size, server.requestCount)
        assertEquals(cases.size, names().count { it == "B2B_PG_API_CALL_STARTED" })

        // Called on the class, with no view model, it records the intent, the package and the
        // reason in the event data.
        PaymentViewModel.trackOpenAppFailure("upi://pay", "com.example.wallet", "not installed")
        val failure = storedEvents().last()
        assertEquals("B2B_PG_OPEN_APP_FOR_INTENT_FAILED", failure.getString("eventName"))
        val data = failure.getJSONObject("eventData")
        assertEquals("upi://pay com.example.wallet not installed", listOf("intentUri", "targetPackageName", "failureReason").joinToString(" ") { data.getString(it) })
    }

    @Test
    fun failedCallsRouteToTheErrorWithTheServersTextOrAFallback() {
        // The CARD case fails at the key fetch, so its body becomes the message and pay is never
        // called. An empty body gives "Something went wrong:" followed by the status code.
        val cases = listOf(
            Triple("CARD", 500 to "key service down", "key service down"),
            Triple("UPI_INTENT", 409 to "declined", "declined"),
            Triple("UPI_INTENT", 502 to "", "Something went wrong: 502"),
        )
        for ((flow, answer, message) in cases) {
            val before = server.requestCount
            val vm = pay(flow, if (flow == "CARD") card else upi, answer)
            assertEquals(ErrorScreen(message), vm.destination())
            assertEquals(false, vm.loadingState.value)
            assertEquals(1, server.requestCount - before)
        }
        // A failed key fetch is logged under its own event name, not as API_CALL_FAILED.
        assertEquals(
            listOf("B2B_PG_FETCH_ENCRYPTION_KEY_API_CALL_FAILED", "B2B_PG_API_CALL_FAILED", "B2B_PG_API_CALL_FAILED"),
            names().filter { it.endsWith("FAILED") },
        )
        assertEquals("502 null", storedEvents().last().getJSONObject("eventData").let { "${it.getString("responseCode")} ${it.getString("error")}" })

        // A card mode without cardDetails fails even though the key fetch returns 200, and the
        // message carries that 200.
        val noCard = pay("CARD", """{"merchantUserId":"MU7"}""", 200 to """{"encryptionKey":"","keyId":1}""")
        assertEquals(ErrorScreen("Something went wrong: 200"), noCard.destination())
        assertEquals(false, noCard.loadingState.value)

        val connectivity = ObjectFactory.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the view model reports "Network unavailable." instead of the
        // queued "declined".
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(ErrorScreen("Network unavailable."), pay("UPI_INTENT", upi, 500 to "declined").destination())
    }

    @Test
    fun clearingTheViewModelCancelsTheRunningCall() {
        val vm = viewModel("UPI_INTENT", upi)
        // The view model is submitted without pay, so the call is left running. takeRequest waits
        // until the call reaches the server, where it blocks because no answer is queued yet.
        vm.submitPayment(null, true)
        server.takeRequest()
        // Clearing the store clears the view model, which cancels job.
        ViewModelStore().apply { put("payment", vm) }.clear()
        // The answer arrives only after the cancel, so the call ends without navigating and
        // loadingState stays true.
        server.answer(200, """{"intentUrl":"upi://pay"}""")
        runBlocking { vm.job.children.forEach { it.join() } }
        assertTrue(vm.job.isCancelled)
        assertNull(vm.navigationEvent.value)
        assertEquals(true, vm.loadingState.value)
    }
}
