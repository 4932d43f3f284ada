/*
 * Drives one payment attempt from a Bundle of extras. submitPayment either reuses a pay response
 * already in hand or calls the pay endpoint on Dispatchers.IO; in the CARD flow it first fetches
 * an encryption key and rebuilds the request. Each path ends in handleResponse, which picks a
 * destination from the parsed payment-mode response, or in handleApiFailure, which shows an error
 * screen; both hand a NavigationEvent to navigationEvent and set loadingState to false. The
 * request field is shared state: the card branch replaces it before pgPaymentApiCall reads it back
 * through this view model. Analytics go through EventBatcher, and any exception there is
 * swallowed.
 */
package payment

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v4.media.session.b_2
import androidx.lifecycle.B_2
import androidx.lifecycle.ViewModel
import app.payment.cardvalidation.CardValidator
import app.payment.model.CardDetails
import core.NavigationDestination
import crypto.CardEncryptor
import app.events.EventBatcher
import app.sdk.core.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import models.B2bPgV2RequestInternal
import navigation.ErrorScreen
import navigation.IntentApp
import navigation.NavigationEvent
import navigation.RedirectScreen
import navigation.ResultScreen
import navigation.UpiCollectScreen
import org.json.JSONException
import org.json.JSONObject
import payloads.PaymentModeResponse
import app.sdk.data.JsonModel
import sdk.SdkContext
import state.PaymentState
import app.sdk.util.SdkUtils

internal class PaymentViewModel(
    val objectFactory: ObjectFactory,
    extras: Bundle?,
) : ViewModel() {
    /**
     * Set before any parsing, so it holds the latest body passed to submitPayment or
     * handleResponse even when that body cannot be parsed.
     */
    var responseBody: String? = null

    /**
     * The target app for intent flows; handleResponse passes an empty string to IntentApp when it
     * is absent.
     */
    val openIntentApp = extras?.getString("openIntentWithApp")

    init {
        // The SDK context in the extras is read but not kept
        extras?.getParcelable<SdkContext>("sdk_context")
    }

    val navigationEvent = B_2<NavigationEvent>()
    val loadingState = B_2<Boolean>(0)

    /**
     * The CARD flow replaces this with a copy that carries the built card payload;
     * encryptionKeyFetch and pgPaymentApiCall read it at call time.
     */
    var request: B2bPgV2RequestInternal =
        extras?.getSerializable("request") as B2bPgV2RequestInternal

    /**
     * Cancelling this job in onCleared stops every coroutine launched in scope, including pending
     * key fetches and pay calls.
     */
    val job = Job()
    val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Passed to RedirectScreen, and given the mapping payload and flowId after a successful
     * PAY_PAGE call.
     */
    val paymentState = PaymentState()

    /**
     * Chooses the next screen in this order: a UPI_COLLECT payment mode type (matched
     * case-insensitively), then a non-blank intentUrl, then a non-blank redirectUrl, and otherwise
     * the result screen with the raw body. For example, paymentModeType "upi_collect" together
     * with an intentUrl still leads to UpiCollectScreen. The success event is recorded before
     * parsing, including when submitPayment passes in an existing response.
     */
    fun handleResponse(responseBody: String?) {
        this.responseBody = responseBody
        try {
            (SdkUtils.getObjectFactory().get(EventBatcher::class.java) as EventBatcher).let { eventBatcher ->
                eventBatcher.saveEvent(eventBatcher.createEvent("B2B_PG_API_CALL_SUCCESS"))

            }
        } catch(e: Exception) {}

        // Try to parse structured response

        val parsed = JsonModel.fromJson(responseBody, objectFactory, PaymentModeResponse::class.java) as PaymentModeResponse?

        val  next : NavigationDestination= if (parsed != null) {
            // DTO field access
            val paymentModeType = parsed.get("paymentModeType") as String?
            if (paymentModeType != null && paymentModeType.equals(
                    "UPI_COLLECT",
                    ignoreCase = true
                )
            ) {
                UpiCollectScreen
            }
            else {
                val intentUrl = parsed.get("intentUrl") as String?
                if (!intentUrl.isNullOrBlank()) {
                    IntentApp(intentUrl, openIntentApp ?: "")
                } else {
                    val redirectUrl = parsed.get("redirectUrl") as String?
                    if (!redirectUrl.isNullOrBlank()) {
                        // paymentState goes along, so on PAY_PAGE the redirect screen gets the
                        // mappingPayload and flowId set just before handleResponse runs.
                        RedirectScreen(redirectUrl, paymentState)
                    } else {
                        ResultScreen(responseBody)
                    }
                }
            }
        } else {
            // A body that JsonModel cannot parse into a PaymentModeResponse still reaches the
            // result screen unchanged.
            ResultScreen(responseBody)
        }

        navigationEvent.f(NavigationEvent(next))
        loadingState.f(false)
    }

    /**
     * The server body or code is shown only while a network is connected or connecting; otherwise
     * the message is "Network unavailable." whatever the code. For example, code 500 with a null
     * body on a live network gives "Something went wrong: 500".
     */
    fun handleApiFailure(responseCode: Int, rawBody: String?) {
        val cm = ObjectFactory.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNet = cm.activeNetworkInfo
        val msg = if (activeNet != null && activeNet.isConnectedOrConnecting) {
            rawBody ?: "Something went wrong: $responseCode"
        } else {
            "Network unavailable."
        }
        navigationEvent.f(NavigationEvent(ErrorScreen(msg)))
        loadingState.f(false)
    }

    /**
     * loadingState starts equal to payApiCall, and each path below ends by setting it to false.
     */
    fun submitPayment(responseBody: String?, payApiCall: Boolean) {
        loadingState.f(payApiCall)
        this.responseBody = responseBody
        // A non-blank body means the pay response already exists, so no network call is made and
        // the body goes straight to handleResponse.
        if(!responseBody.isNullOrBlank()){
            b_2.e("PgBaseVm", "PAY API response detected, not making API call", null)
            handleResponse(responseBody)
            return
        }
        else{
            b_2.e("PgBaseVm", "starting PG API call", null)
            try {
                (SdkUtils.getObjectFactory().get(EventBatcher::class.java) as EventBatcher).let { eventBatcher ->
                    eventBatcher.saveEvent(eventBatcher.createEvent("B2B_PG_API_CALL_STARTED"))

                }
            } catch(e: Exception) {}

            // Both network calls and the later handleResponse or handleApiFailure run inside this
            // coroutine on Dispatchers.IO.
            scope.launch(Dispatchers.IO) {
                // Only the CARD flow needs a key; other flows send request.paymentModeJson
                // unchanged.
                if(request.flowType == "CARD"){
                    try {
                        (SdkUtils.getObjectFactory().get(EventBatcher::class.java) as EventBatcher).let { eventBatcher ->
                            eventBatcher.saveEvent(eventBatcher.createEvent("B2B_PG_FETCH_ENCRYPTION_KEY_API_CALL_STARTED"))

                        }
                    } catch(e: Exception) {}
                    // async followed at once by await runs the key fetch in sequence within this
                    // coroutine.
                    val keyResult = async { encryptionKeyFetch(this@PaymentViewModel) } .await()
                    if(!keyResult.isSuccess){
                        b_2.e("PgV2Vm", "card encryption api call failure", null)
                        try {
                            (SdkUtils.getObjectFactory().get(EventBatcher::class.java) as EventBatcher).let { eventBatcher ->
                                eventBatcher.saveEvent(eventBatcher.createEvent("B2B_PG_FETCH_ENCRYPTION_KEY_API_CALL_FAILED"))

                            }
                        } catch(e: Exception) {}
                        // The pay call is skipped, so the screen shows this key-call failure.
                        handleApiFailure(keyResult.responseCode, keyResult.response)
                        // Without a key the card is not sent, and the error stays on screen.
                        return@launch
                    }
                    else{
                        b_2.e("PgV2Vm", "card encryption api call success", null)
                        try {
                            (SdkUtils.getObjectFactory().get(EventBatcher::class.java) as EventBatcher).let { eventBatcher ->
                                eventBatcher.saveEvent(eventBatcher.createEvent("B2B_PG_FETCH_ENCRYPTION_KEY_API_CALL_SUCCESS"))

                            }
                        } catch(e: Exception) {}

                        // optString and optLong supply defaults when encryptionKey or keyId is
                        // missing from the key response.
                        val json = JSONObject(keyResult.response)
                        val encryptionKey = json.optString("encryptionKey")
                        val keyId = json.optLong("keyId")
                        // Card details or expiry missing from the payment mode end on the error screen.
                        val pmObj = try { buildEncryptedCard(request.paymentModeJson, encryptionKey, keyId) } catch (e: JSONException) {
                            // The body is dropped, so on a live network the message is the generic
                            // one with the key call's code, for example "Something went wrong:
                            // 200".
                            handleApiFailure(keyResult.responseCode, null)
                            return@launch
                        }

                        // Builds the card payment mode that replaces request.paymentModeJson: type
                        // CARD, 3DS auth, card details with month and year nested under expiry,
                        // and merchantUserId at the top level.
                        val obj = JSONObject()
                        obj.put("type", "CARD")
                        obj.put("authMode", "3DS")

                        val cardDetailsObj = JSONObject()
                        val cardEncryptionKey = pmObj.encryptionKey
                        // The field names for number and CVV depend on whether pmObj carries a
                        // non-blank key; encrypted values go under encryptedCardNumber and
                        // encryptedCvv.
                        val (cardKey, cardVal) =
                            if (!cardEncryptionKey.isNullOrBlank()) Pair("encryptedCardNumber", CardEncryptor.encrypt(pmObj.cardNumber, cardEncryptionKey))
                            else Pair("cardNumber", pmObj.cardNumber)
                        cardDetailsObj.put(cardKey, cardVal)
                        val (cvvKey, cvvVal) =
                            if (!cardEncryptionKey.isNullOrBlank()) Pair("encryptedCvv", CardEncryptor.encrypt(pmObj.cvv, cardEncryptionKey))
                            else Pair("cvv", pmObj.cvv)
                        cardDetailsObj.put(cvvKey, cvvVal)
                        val encryptionKeyId = pmObj.encryptionKeyId
                        if(encryptionKeyId!=null) cardDetailsObj.put("encryptionKeyId", encryptionKeyId)
                        cardDetailsObj.put("cardHolderName", pmObj.cardHolderName)
                        val expiry = JSONObject()
                        expiry.put("month", pmObj.expiryMonth)
                        expiry.put("year", pmObj.expiryYear)
                        cardDetailsObj.put("expiry", expiry)


                        obj.put("cardDetails", cardDetailsObj)


                        obj.put("merchantUserId", pmObj.merchantUserId)
                        // Token and flowType are kept and only the payment mode changes, so
                        // pgPaymentApiCall sends the rebuilt card body.
                        request = B2bPgV2RequestInternal(request.token, obj.toString(), request.flowType)
                    }

                }
                // Non-CARD flows come here directly, and CARD flows only after the key fetch and
                // card build succeed.
                val res = async { pgPaymentApiCall(this@PaymentViewModel) } .await()
                if(!res.isSuccess){
                    b_2.e("PgV2Vm", "api call failure", null)

                    // toString() writes a null response body into the event as the text "null".
                    val properties = mapOf(
                        "responseCode" to res.responseCode.toString(),
                        "error" to res.response.toString(),
                    )
                    try {
                        (SdkUtils.getObjectFactory().get(EventBatcher::class.java) as EventBatcher).let { eventBatcher ->
                            eventBatcher.saveEvent(eventBatcher.createEvent("B2B_PG_API_CALL_FAILED").apply { properties.forEach { (key, value) -> putEventData(key, value) } })

                        }
                    } catch(e: Exception) {}
                    handleApiFailure(res.responseCode, res.response)
                    return@launch
                }
                b_2.e("PgV2Vm", "api call success", null)
                // Only PAY_PAGE stores the mapping id and flowId in paymentState before
                // handleResponse; a missing flowId becomes an empty string.
                if(request.flowType == "PAY_PAGE"){
                    b_2.e("PgV2Vm", "updating pay page context", null)
                    paymentState.mappingPayload = JSONObject().put("mappingId", CardValidator.MAPPING_ID_INSTANCE.fetchCardConfigOrMappingId(objectFactory)).toString()
                    paymentState.flowId = ObjectFactory.getValue("flowId") as String? ?: ""
                }
                handleResponse(res.response)
            }
        }
    }

    override fun onCleared() {
        job.cancel(null)
    }

    companion object {
        /**
         * The JSONObject constructors throw JSONException when cardDetails or its expiry is absent
         * or is not JSON object text; submitPayment catches that and shows the error screen.
         * Scalar fields default to empty strings through optString, and the key and keyId are
         * copied onto the result unchanged.
         */
        fun buildEncryptedCard(paymentModeJsonStr: String, encryptionKey: String, keyId: Long?): CardDetails {
            val pm = JSONObject(paymentModeJsonStr)
            val cardDetails = pm.optString("cardDetails")
            val cd = JSONObject(cardDetails)
            val cardNumber = cd.optString("cardNumber")
            val cvv = cd.optString("cvv")
            val cardHolderName = cd.optString("cardHolderName")
            val expiry = cd.optString("expiry")
            val expiryJSON = JSONObject(expiry)
            val month = expiryJSON.optString("month")
            val year = expiryJSON.optString("year")
            val merchantUserId = pm.optString("merchantUserId")
            val pmObj = CardDetails().apply {
                this.cardNumber = cardNumber
                this.cardHolderName = cardHolderName
                this.cvv = cvv
                expiryMonth = month
                expiryYear = year
                this.merchantUserId = merchantUserId
                encryptionKeyId = keyId
                this.encryptionKey = encryptionKey
            }
            return pmObj
        }

        /**
         * Records the open-app failure event with all three properties, null values included; any
         * exception from looking up or saving through EventBatcher is swallowed.
         */
        fun trackOpenAppFailure(intentUri: String?, targetPackageName: String?, failureReason: String?) {
            val properties = mapOf<String, String?>(
                "intentUri" to intentUri,
                "targetPackageName" to targetPackageName,
                "failureReason" to failureReason,
            )
            try {
                (SdkUtils.getObjectFactory().get(EventBatcher::class.java) as EventBatcher).let { eventBatcher ->
                    eventBatcher.saveEvent(eventBatcher.createEvent("B2B_PG_OPEN_APP_FOR_INTENT_FAILED").apply {
                        for ((k, v) in properties) {
                            putEventData(k, v)
                        }
                    })

                }
            } catch(e: Exception) {}
        }


    }
}
