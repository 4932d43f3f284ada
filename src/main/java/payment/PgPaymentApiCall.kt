package payment

import android.support.v4.media.session.b_2
import app.payment.cardvalidation.CardValidator
import app.network.request.ApiRequests
import app.sdk.core.ObjectFactory
import app.network.helper.ApiHelperFactory
import java.util.LinkedHashMap
import models.B2bPgV2RequestInternal
import app.network.ApiResponse
import network.WhenMappings
import org.json.JSONObject
import payloads.JsonBuilder
import sdk.SdkContext
import app.sdk.util.SdkUtils

internal suspend fun pgPaymentApiCall(viewModel: PaymentViewModel): ApiResponse {
    val objectFactory = viewModel.objectFactory
    val request = viewModel.request
    val sdkContext = objectFactory.get(SdkContext::class.java) as SdkContext
    b_2.e("APIHelperV2", "starting pg payment api call", null)
    val map = LinkedHashMap<String, String>()
    // The auth scheme follows the token type reported for this context, and the raw token is
    // appended after it.
    map["Authorization"] = (if (SdkUtils.isOBearerToken(objectFactory)) "O-Bearer " else "Bearer ") + request.token
    val pgNetworkHandler = ApiHelperFactory.create(objectFactory)
    // The pay page flow posts under /checkout and all other flows under /payments, giving for
    // example "/checkout/v2/sdk/pay".
    val prefix = if (request.flowType == "PAY_PAGE") "/checkout" else "/payments"
    // Merchant types mapped to cases 1 to 3 use the B2B PG base path
    val str = when (WhenMappings.merchantTypeSwitchMap[SdkUtils.getMerchantType(objectFactory).ordinal]) {
        1, 2, 3 -> "/apis/b2b-pg"
        else -> "/apis/pg"
    }
    val sb = StringBuilder()
    sb.append(prefix)
    sb.append("/v2/sdk/pay")
    return ApiRequests.post(pgNetworkHandler, CardValidator.buildEndpointUrl(objectFactory, str, sb.toString()), getSerializedBody(objectFactory, request, sdkContext), map)
}

private fun getSerializedBody(objectFactory: ObjectFactory, request: B2bPgV2RequestInternal, sdkContext: SdkContext): String {
    val response = objectFactory.get(JsonBuilder::class.java) as JsonBuilder
    // If paymentModeJson does not parse, the body is still sent, just without a paymentMode field.
    try {
        val jSONObject = JSONObject(request.paymentModeJson)
        response.put("paymentMode", jSONObject)
    } catch (e: Exception) {
        val message = "error while creating JSONObject from paymentModeJsonString : " + e.message
    }

    // sdkContext is always added, so the serialized body always has at least this field.
    response.put("sdkContext", sdkContext.jsonObject)
    return response.toJsonString()
}
