/*
 * Reads the caller's settings off ObjectFactory with fixed defaults and builds the Authorization
 * header. fetchMappingConfig ties these together: it posts a MappingIdRequest with the stored
 * token and hands the body to a callback.
 */
package app.sdk.util

import app.network.helper.ApiHelperFactory
import app.network.request.ApiRequests
import app.payment.cardvalidation.CardValidator
import app.payment.request.MappingIdRequest
import app.sdk.config.Environment
import app.sdk.core.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The merchant's kind of account; the B2B kinds are paid under /apis/b2b-pg. */
enum class MerchantType { PG, B2B_PG, B2B_PARTNER, B2B_PLATFORM }

/** Where the factory is fetched, and what the library's caller set on it. */
object SdkUtils {
    fun getObjectFactory(): ObjectFactory = ObjectFactory

    /**
     * An unset environment means PRODUCTION; a value of another type throws ClassCastException.
     */
    fun getEnvironment(objectFactory: ObjectFactory): Environment =
        objectFactory.getValue("environment") as Environment? ?: Environment.PRODUCTION

    /**
     * Only a Boolean true counts; a string "true" or an unset key gives false.
     */
    fun isMappingIdDisabled(objectFactory: ObjectFactory): Boolean = objectFactory.getValue("mappingIdDisabled") == true

    fun isOBearerToken(objectFactory: ObjectFactory): Boolean = objectFactory.getValue("isOBearerToken") == true

    /**
     * An unset merchant type means PG.
     */
    fun getMerchantType(objectFactory: ObjectFactory): MerchantType =
        objectFactory.getValue("merchantType") as MerchantType? ?: MerchantType.PG

    /** The Authorization header for a token, or null when there is none. */
    fun authorization(objectFactory: ObjectFactory, token: String?): String? =
        if (token.isNullOrBlank()) null else (if (isOBearerToken(objectFactory)) "O-Bearer " else "Bearer ") + token

    /** Calls back once with the gateway's mapping config, or null when the call fails. */
    fun fetchMappingConfig(objectFactory: ObjectFactory, request: MappingIdRequest, callback: (String?) -> Unit) {
        // The call runs in a new scope on the IO dispatcher, so the callback runs on a background
        // thread and the call is not cancelled along with any screen.
        CoroutineScope(Dispatchers.IO).launch {
            val url = CardValidator.buildEndpointUrl(objectFactory, "/apis/pg", "/payments/v2/sdk/mapping-id")
            // A missing or blank token sends no headers at all.
            val token = objectFactory.getValue("KEY_PRIMER_TOKEN") as String?
            val headers = authorization(objectFactory, token)?.let { mapOf("Authorization" to it) }
            val response = ApiRequests.post(ApiHelperFactory.create(objectFactory), url, request.toJsonString(), headers)
            // For example, a 200 with a body passes that body on, while a 500, a -1 failure or an
            // empty 200 pass null.
            callback(if (response.isSuccess) response.response else null)
        }
    }
}
