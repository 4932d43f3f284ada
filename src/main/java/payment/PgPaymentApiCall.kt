/*
 * Sends the pay request for the view model's current request. It builds the Authorization header
 * from the request token, chooses the /checkout prefix for PAY_PAGE and /payments otherwise, and
 * takes the base path from the merchant type. It posts a JSON body holding paymentMode and
 * sdkContext. Because viewModel.request is read at call time, the CARD flow sends the request
 * rebuilt around the encrypted card details.
 */
package payment

import android.support.v4.media.session.b_2
import app.payment.cardvalidation.CardValidator
import app.network.request.ApiRequests
import app.sdk.core.ObjectFactory
import app.network.helper.ApiHelperFactory
import java.util.LinkedHashMap
import models.B2bPgV2RequestInternal
import app.network.ApiResponse
import org.json.JSONObject
import payloads.JsonBuilder
import sdk.SdkContext
import app.sdk.util.MerchantType
import app.sdk.util.SdkUtils

internal suspend fun pgPaymentApiCall(viewModel: PaymentViewModel): ApiResponse {
    val objectFactory = viewModel.objectFactory
    val request = viewModel.request
    val sdkContext = objectFactory.get(SdkContext::class.java) as SdkContext
    b_2.e("APIHelperV2", "starting pg payment api call", null)
    val headers = LinkedHashMap<String, String>()
    headers["Authorization"] = (if (SdkUtils.isOBearerToken(objectFactory)) "O-Bearer " else "Bearer ") + request.token
    val client = ApiHelperFactory.create(objectFactory)
    // For example, a PAY_PAGE request from a B2B_PG merchant passes /apis/b2b-pg with
    // /checkout/v2/sdk/pay to buildEndpointUrl.
    val prefix = if (request.flowType == "PAY_PAGE") "/checkout" else "/payments"
    // The B2B merchant types use the B2B PG base path
    val moduleType = when (SdkUtils.getMerchantType(objectFactory)) {
        MerchantType.B2B_PG, MerchantType.B2B_PARTNER, MerchantType.B2B_PLATFORM -> "/apis/b2b-pg"
        else -> "/apis/pg"
    }
    return ApiRequests.post(client, CardValidator.buildEndpointUrl(objectFactory, moduleType, "$prefix/v2/sdk/pay"), getSerializedBody(objectFactory, request, sdkContext), headers)
}

/**
 * If paymentModeJson is not valid JSON object text, the exception is swallowed and the body
 * carries only sdkContext.
 */
private fun getSerializedBody(objectFactory: ObjectFactory, request: B2bPgV2RequestInternal, sdkContext: SdkContext): String {
    val body = objectFactory.get(JsonBuilder::class.java) as JsonBuilder
    try {
        body.put("paymentMode", JSONObject(request.paymentModeJson))
    } catch (e: Exception) {
    }

    body.put("sdkContext", sdkContext.jsonObject)
    return body.toJsonString()
}
