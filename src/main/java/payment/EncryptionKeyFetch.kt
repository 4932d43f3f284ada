/*
 * Fetches the card encryption key for the current payment. It builds an Authorization header from
 * the view model's request token, chooses the base path from the merchant type, and requests the
 * encryption-key endpoint. It returns the raw ApiResponse, and the caller checks isSuccess.
 */
package payment

import app.payment.cardvalidation.CardValidator
import app.network.request.ApiRequests
import app.network.helper.ApiHelperFactory
import java.util.LinkedHashMap
import app.network.ApiResponse
import app.sdk.util.MerchantType
import app.sdk.util.SdkUtils

internal suspend fun encryptionKeyFetch(viewModel: PaymentViewModel): ApiResponse {
    val objectFactory = viewModel.objectFactory
    val token = viewModel.request.token
    val headers = LinkedHashMap<String, String>()
    // The prefix is O-Bearer when SdkUtils reports that token kind and Bearer otherwise, followed
    // by the unchanged token.
    headers["Authorization"] = (if (SdkUtils.isOBearerToken(objectFactory)) "O-Bearer " else "Bearer ") + token

    // The B2B merchant types use the B2B PG base path
    val moduleType = when (SdkUtils.getMerchantType(objectFactory)) {
        MerchantType.B2B_PG, MerchantType.B2B_PARTNER, MerchantType.B2B_PLATFORM -> "/apis/b2b-pg"
        else -> "/apis/pg"
    }

    val encryptionKeyUrl = CardValidator.buildEndpointUrl(objectFactory, moduleType, "/payments/v2/sdk/encryption-key")
    return ApiRequests.request(8, ApiHelperFactory.create(objectFactory), encryptionKeyUrl, headers)
}
