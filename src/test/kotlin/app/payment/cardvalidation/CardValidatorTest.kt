/*
 * Checks CardValidator's card rules, its config and mapping-id fetches, and its endpoint URLs
 * against the HTTPS server that Gateway starts. Each test gets a fresh server and an ObjectFactory
 * filled by Gateway.setUpFactory, and tearDown shuts the server down. Every call that reaches the
 * server needs its own answer, queued before the call. CardValidator.errorMessage is shared state
 * that each validation overwrites, so it is read right after the call it belongs to. The SDK's
 * stored analytics events are read back through storedEvents.
 */
package app.payment.cardvalidation

import app.payment.cardvalidation.CardValidator.Companion.DEFAULT_INSTANCE
import app.payment.cardvalidation.CardValidator.Companion.MAPPING_ID_INSTANCE
import app.payment.model.CardDetails
import app.sdk.config.Environment
import app.sdk.core.ObjectFactory
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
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
import testing.Gateway
import testing.answer
import testing.storedEvents

@RunWith(RobolectricTestRunner::class)
class CardValidatorTest {
    private lateinit var server: MockWebServer
    private lateinit var factory: ObjectFactory
    /**
     * now is read once, when the test instance is built. nextYear keeps the default expiry in the
     * future, so only the field that a case overrides can fail.
     */
    private val now = Calendar.getInstance()
    private val nextYear = (now.get(Calendar.YEAR) + 1).toString()
    /**
     * There are two network rules. One takes 16 digits starting with 4 and a 3-digit CVV; the
     * other takes 15 digits starting with 34 or 37 and a 4-digit CVV. A number that matches
     * neither prefix fits no network.
     */
    private val networks = """[{"cardNumberLength":"16","verification":"^4","cvvLength":"3"},
        {"cardNumberLength":"15","verification":"^3[47]","cvvLength":"4"}]"""
    private val config = """{"networks":$networks,"cardHolderName":{"verification":"[A-Za-z ]+"}}"""

    @Before
    fun setUp() {
        server = Gateway.start()
        factory = Gateway.setUpFactory()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * With the defaults the card passes every rule, so each case changes one argument to reach one
     * message.
     */
    private fun card(number: String = "4111111111111111", cvv: String = "123", month: String = "01",
                     year: String = nextYear, name: String = "Jane Doe") = CardDetails().apply {
        cardNumber = number; this.cvv = cvv; expiryMonth = month; expiryYear = year; cardHolderName = name
    }

    @Test
    fun validateCardFetchesConfigAndRecordsEachOutcome() = runBlocking {
        // Every validateCard call fetches the config, as the three CALLED events show, so each
        // call gets its own queued answer.
        server.answer(200, config)
        assertTrue(DEFAULT_INSTANCE.validateCard(card(), factory))
        assertEquals("", CardValidator.errorMessage)
        val request = server.takeRequest()
        assertEquals("GET /web-sdk/v1/cards/config", "${request.method} ${request.path}")
        // setUpFactory clears "environment", and with no environment set the request still goes to
        // the production host.
        assertEquals("api.example", request.getHeader("Host"))

        server.answer(200, config)
        // A 2-digit CVV fails the 3-digit rule while the fetch itself succeeds, so this call still
        // records SUCCESS.
        assertFalse(DEFAULT_INSTANCE.validateCard(card(cvv = "12"), factory))
        assertEquals("Invalid CVV. Please enter a valid CVV.", CardValidator.errorMessage)

        // On a 503 the response body becomes errorMessage, and it is also stored in the FAILURE
        // event's eventData.
        server.answer(503, "unavailable")
        assertFalse(DEFAULT_INSTANCE.validateCard(card(), factory))
        assertEquals("unavailable", CardValidator.errorMessage)

        val stored = storedEvents()
        // Each call stores CALLED and then one outcome, in call order, so three calls give six
        // events.
        assertEquals(
            listOf("CALLED", "SUCCESS", "CALLED", "SUCCESS", "CALLED", "FAILURE").map { "CARD_VALIDATION_API_$it" },
            stored.map { it.getString("eventName") },
        )
        assertEquals("unavailable", stored.last().getJSONObject("eventData").getString("errorMessage"))
    }

    @Test
    fun mappingIdIsGeneratedOnceAndKept() = runBlocking {
        // The answer's "M1" is not what comes back. The result is an id made on the device, "SIMP"
        // followed by 32 uppercase hex digits, and the assertion message shows it on a mismatch.
        server.answer(200, """{"mappingId":"M1"}""")
        val first = MAPPING_ID_INSTANCE.fetchCardConfigOrMappingId(factory) as String
        assertTrue(first, first.matches(Regex("SIMP[0-9A-F]{32}")))
        val request = server.takeRequest()
        assertEquals("POST /apis/pg/payments/v2/sdk/mapping-id", "${request.method} ${request.path}")
        // The token "tok" comes from KEY_PRIMER_TOKEN and "U1" from merchantUserId, both set in
        // setUpFactory.
        assertEquals("Bearer tok", request.getHeader("Authorization"))
        assertEquals("U1", JSONObject(request.body.readUtf8()).getString("merchantUserId"))

        server.answer(200, """{"mappingId":"M1"}""")
        // A second call with the same answer returns the first id, so the generated id is kept
        // between calls.
        assertEquals(first, MAPPING_ID_INSTANCE.fetchCardConfigOrMappingId(factory))

        // A mappingId of a single space is returned unchanged, and a 500 answer gives null.
        server.answer(200, """{"mappingId":" "}""")
        assertEquals(" ", MAPPING_ID_INSTANCE.fetchCardConfigOrMappingId(factory))
        server.answer(500)
        assertNull(MAPPING_ID_INSTANCE.fetchCardConfigOrMappingId(factory))

        ObjectFactory.setValue("mappingIdDisabled", true)
        assertEquals(ObjectFactory.NO_MAPPING_ID, MAPPING_ID_INSTANCE.fetchCardConfigOrMappingId(factory))
        // Only the four earlier calls reached the server; with mappingIdDisabled set, no request
        // is sent.
        assertEquals(4, server.requestCount)
    }

    @Test
    fun validateCardDetailsAppliesEachRule() {
        // lastMonth gives an expiry that has just passed, while the current month still passes.
        val lastMonth = now.clone() as Calendar
        lastMonth.add(Calendar.MONTH, -1)
        // Calendar months start at 0, so January becomes "01" after adding 1 and padding.
        fun mm(c: Calendar) = "%02d".format(c.get(Calendar.MONTH) + 1)
        val number = "Invalid Card Number. Please enter a valid card number."
        val cvv = "Invalid CVV. Please enter a valid CVV."
        val expiry = "Invalid Expiry Date. Please enter a valid expiry date."
        val name = "Invalid Card Holder Name. Please enter a valid card holder name."
        // 411111111111111 fails the 16-digit length. 4111111111111112 fits both length and prefix
        // yet is still rejected. 5555555555554444 matches no network. Month 13 and year 2100 are
        // both refused as expiry dates.
        mapOf(
            card() to "",
            card(number = "378282246310005", cvv = "1234") to "",
            card(month = mm(now), year = now.get(Calendar.YEAR).toString()) to "",
            card(number = "411111111111111") to number,
            card(number = "4111111111111112") to number,
            card(number = "5555555555554444") to number,
            card(number = "378282246310005", cvv = "123") to cvv,
            card(cvv = "12a") to cvv,
            card(month = mm(lastMonth), year = lastMonth.get(Calendar.YEAR).toString()) to expiry,
            card(month = "13") to expiry,
            card(year = "2100") to expiry,
            card(name = "Jane 2") to name,
        ).forEach { (details, message) ->
            CardValidator.validateCardDetails(JSONArray(networks), details, JSONObject(config).getJSONObject("cardHolderName"))
            // No server is involved here. The assertion message names the card, so a failing case
            // can be told apart from the others.
            assertEquals("${details.cardNumber} ${details.cvv} ${details.expiryMonth}/${details.expiryYear} ${details.cardHolderName}",
                message, CardValidator.errorMessage)
        }
    }

    @Test
    fun buildEndpointUrlUsesEachEnvironmentsHost() {
        mapOf(
            Environment.PRODUCTION to "https://api.example/apis/pg/x",
            Environment.STAGE to "https://stage.api.example/apis/pg/x",
            Environment.UAT_SIMULATOR to "https://uat.simulator.example/apis/pg-sandbox/x",
            Environment.STAGE_SIMULATOR to "https://stage.simulator.example/apis/pg-sandbox/x",
        ).forEach { (environment, url) ->
            ObjectFactory.setValue("environment", environment)
            // The environment is set on the shared ObjectFactory, and setUpFactory clears it again
            // before the next test.
            assertEquals(url, CardValidator.buildEndpointUrl(factory, "/apis/pg", "/x"))
        }
    }
}
