/*
 * Walks one merchant session through the SDK under Robolectric. It sets up ObjectFactory, records
 * two analytics events and prints what the pending-events file holds. It then validates two cards
 * against a one-network rule set, builds the pay URL and submits an intent payment through
 * PaymentViewModel. Each step prints its result and asserts nothing. The factory must be set up
 * first, because preferences and factory-made objects reach its app context.
 */
import android.os.Bundle
import app.events.EventBatcher
import app.payment.cardvalidation.CardValidator
import app.payment.model.CardDetails
import app.sdk.core.ObjectFactory
import config.AnalyticsManagerConfig
import java.util.Calendar
import models.B2bPgV2RequestInternal
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payment.PaymentViewModel

/** What a merchant's app does with the SDK, run under Robolectric by `mvn -Pexample test`. */
@RunWith(RobolectricTestRunner::class)
class PaymentsExample {
    @Test
    fun run() {
        // This also starts a fresh session id, which is printed below.
        ObjectFactory.init(RuntimeEnvironment.getApplication())
        // Later factory users read these keys back; for example, SdkUtils.fetchMappingConfig sends
        // KEY_PRIMER_TOKEN in the Authorization header.
        mapOf("KEY_PRIMER_TOKEN" to "merchant-token", "transactionId" to "T-100", "merchantUserId" to "user-7", "flowId" to "flow-1")
            .forEach { (key, value) -> ObjectFactory.setValue(key, value) }
        println("session: ${ObjectFactory.sessionId}")

        val batcher = ObjectFactory.get(EventBatcher::class.java) as EventBatcher
        // Each name goes through createEvent and then saveEvent, in that order.
        listOf("CHECKOUT_OPENED", "CARD_ENTERED").forEach { batcher.saveEvent(batcher.createEvent(it)) }
        // The pending events are read back as one string under their joined key; null means
        // nothing was stored.
        println("stored events: ${AnalyticsManagerConfig().getPreferences().getString("1bca992e", null)}")

        val networks = JSONArray("""[{"cardNumberLength":"16","verification":"^4","cvvLength":"3"}]""")
        val holderRule = JSONObject("""{"verification":"^[A-Za-z ]+$"}""")
        // The expiry year is two past the current year, so the expiry stays ahead of now whenever
        // this runs.
        val year = (Calendar.getInstance().get(Calendar.YEAR) + 2).toString()
        // The two numbers differ only in the last digit: the first passes the Luhn checksum and
        // the second does not.
        for (number in listOf("4111111111111111", "4111111111111112")) {
            val card = CardDetails().apply { cardNumber = number; cvv = "123"; cardHolderName = "Ada Lovelace"; expiryMonth = "08"; expiryYear = year }
            CardValidator.validateCardDetails(networks, card, holderRule)
            // An empty errorMessage is printed as valid.
            println("card $number: ${CardValidator.errorMessage.ifEmpty { "valid" }}")
        }

        println("pay URL: ${CardValidator.buildEndpointUrl(ObjectFactory, "/apis/pg", "/payments/v2/sdk/pay")}")

        val extras = Bundle().apply {
            // The request travels in the Bundle as a Serializable, and its paymentMode JSON names
            // UPI_INTENT.
            putSerializable("request", B2bPgV2RequestInternal("merchant-token", """{"type":"UPI_INTENT"}""", "UPI"))
            putString("openIntentWithApp", "com.example.upi")
        }
        val viewModel = PaymentViewModel(ObjectFactory, extras)
        viewModel.submitPayment("""{"intentUrl":"upi://pay?pa=shop@bank&am=10"}""", false)
        println("navigates to: ${viewModel.navigationEvent.value?.destination}, loading: ${viewModel.loadingState.value}")
    }
}
