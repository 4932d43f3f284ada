package payment

import app.payment.cardvalidation.CardValidator
import app.network.request.ApiRequests
import app.network.helper.ApiHelperFactory
import java.util.LinkedHashMap
import app.network.ApiResponse
import network.WhenMappings
import app.sdk.util.SdkUtils

internal suspend fun encryptionKeyFetch(viewModel: PaymentViewModel): ApiResponse {
    val objectFactory = viewModel.objectFactory
    val token = viewModel.request.token
    val headers = LinkedHashMap<String, String>()
    // This uses the same Bearer or O-Bearer choice as the pay call, so both requests authenticate
    // alike.
    headers["Authorization"] = (if (SdkUtils.isOBearerToken(objectFactory)) "O-Bearer " else "Bearer ") + token

    // Merchant types mapped to cases 1 to 3 use the B2B PG base path
    val moduleType = when (WhenMappings.merchantTypeSwitchMap[SdkUtils.getMerchantType(objectFactory).ordinal]) {
        1, 2, 3 -> "/apis/b2b-pg"
        else -> "/apis/pg"
    }

    // The key path always sits under /payments, whatever the flow type.
    val encryptionKeyUrl = CardValidator.buildEndpointUrl(objectFactory, moduleType, "/payments/v2/sdk/encryption-key")
    return ApiRequests.request(8, ApiHelperFactory.create(objectFactory), encryptionKeyUrl, headers)
}
