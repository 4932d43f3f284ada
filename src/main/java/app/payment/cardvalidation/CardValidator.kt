/*
 * Checks a payment card's number, CVV, expiry date and holder name against network rules fetched
 * from an API, and also implements several unrelated interfaces whose behavior is chosen by the
 * `variant` integer. validateCard gets the rules through fetchCardConfigOrMappingId, records
 * success or failure events, parses the JSON and hands it to validateCardDetails. The result of
 * that path is reported only through the shared companion `errorMessage`, and an empty string
 * means the card passed. Variant 0 instead resolves a mapping id and caches a generated identifier
 * per id in SdkPreferences. The other overrides branch on `variant` (5 for subtitle formats, 15
 * for text preferences, 18 to silence result logging).
 */
package app.payment.cardvalidation

import A1.q_2
import D2.C_2
import F0.t_2
import I0.A_2
import P.n_2
import P.z_2
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.support.v4.media.session.b_2
import android.text.TextUtils
import android.util.Log
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import c1.p_2
import g1.y_2
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.Serializable
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONArray
import org.json.JSONObject
import app.network.ApiEndpoint
import app.network.ApiResponse
import app.network.helper.ApiHelperFactory
import app.network.request.ApiRequests
import app.payment.model.CardDetails
import app.payment.request.MappingIdRequest
import app.sdk.config.Environment
import app.events.EventBatcher
import app.sdk.core.ObjectFactory
import app.sdk.data.JsonModel
import app.sdk.data.MappingIdResponse
import app.sdk.storage.SdkPreferences
import app.sdk.util.SdkUtils

/**
 * The value of `variant` is fixed at construction, and every override that branches on it picks
 * its behavior from that value alone; this file builds instances with 0, 2, 12 and 28 and tests
 * for 0, 5, 15 and 18.
 */
class CardValidator(val variant: Int) : B1.g, D1.j_2, L.b_2, p_2, P1.a_2, z_2, Q1.d_2, T0.p_2 {

    constructor(variant: Int, unused: Any?) : this(variant)

    /**
     * The no-argument form always yields variant 28, then makes two calls on W in this order
     * before the object is used.
     */
    constructor() : this(28) {
        W.f_2(0)
        W.h()
    }

    constructor(context: Context) : this(12) {
        context.applicationContext
    }

    companion object {

        /**
         * This is shared by every instance, so a caller must read it after validateCard returns
         * and before another validation starts. validateCardDetails clears it only when a network
         * matches the card number, so any earlier message survives a run that fails before that
         * point.
         */
        var errorMessage: String = ""

        var primaryInstance: CardValidator? = null
        var fallbackInstance: CardValidator? = null

        /**
         * Variant 0 makes fetchCardConfigOrMappingId take the mapping-id branch and return a
         * String instead of an API response.
         */
        val MAPPING_ID_INSTANCE = CardValidator(0)
        /**
         * Variant 2 falls into every `else` branch, so this instance fetches the card
         * configuration and is the kind validateCard can cast to ApiResponse.
         */
        val DEFAULT_INSTANCE = CardValidator(2)

        /**
         * Production and stage append the caller's `path` to their base URL, while both simulator
         * environments ignore `path` and use the fixed sandbox prefix. `endpoint` is then appended
         * in every case, so stage with path "/p" and endpoint "/e" gives API_STAGE.baseUrl +
         * "/p/e". A null path is concatenated as the text "null".
         */
        fun buildEndpointUrl(objectFactory: ObjectFactory, path: String?, endpoint: String): String {
            val baseUrl = when (SdkUtils.getEnvironment(objectFactory)) {
                Environment.PRODUCTION -> ApiEndpoint.API_PRODUCTION.baseUrl + path
                Environment.UAT_SIMULATOR -> ApiEndpoint.SIMULATOR_UAT.baseUrl + "/apis/pg-sandbox"
                Environment.STAGE -> ApiEndpoint.API_STAGE.baseUrl + path
                Environment.STAGE_SIMULATOR -> ApiEndpoint.SIMULATOR_STAGE.baseUrl + "/apis/pg-sandbox"
            }
            return baseUrl + endpoint
        }

        /**
         * Networks are tried in array order and the first one that fits the length, the pattern
         * and the Luhn check is used for all later checks. A missing or non-numeric
         * "cardNumberLength" or "cvvLength" makes toInt throw, which validateCard catches.
         */
        fun validateCardDetails(
            cardBinArray: JSONArray,
            cardDetails: CardDetails,
            cardHolderNameVerificationConfigObj: JSONObject
        ) {

            var matchedCardIndex: Int? = null

            // Try each card network of `cardBinArray` until one accepts the card number
            for (i in 0 until cardBinArray.length()) {
                val cardObj = cardBinArray.getJSONObject(i)

                val cardDetailCardNumber = cardDetails.cardNumber
                val cardNumberLength = cardObj.optString("cardNumberLength")
                val cardNumberVerification = cardObj.optString("verification")

                b_2.e("NewCardAdditionValidation", "Validating Card Number", null)


                val cardNoVerificationPattern = Pattern.compile(cardNumberVerification)
                // find() accepts a match anywhere in the number, so only an anchored
                // "verification" pattern constrains the whole number.
                if (cardDetailCardNumber.length == cardNumberLength.toInt() && cardNoVerificationPattern.matcher(
                        cardDetailCardNumber
                    ).find()
                ) {

                        b_2.e("NewCardAdditionValidation", "Validating Card Number using Luhn Algorithm", null)

                        // Luhn check from the rightmost digit. Every second digit is doubled, and
                        // adding n / 10 and n % 10 sums the digits of a product such as 14 into 5.
                        // For "59": 9 gives 9, then 5 doubled is 10, which adds 1 + 0, for a sum
                        // of 10, so the number passes.
                        var sum = 0
                        var alternate = false
                        for (j in cardDetailCardNumber.length - 1 downTo 0) {
                            var n = cardDetailCardNumber[j].code - '0'.code
                            if (alternate) {
                                n *= 2
                            }
                            sum += n / 10
                            sum += n % 10
                            alternate = !alternate
                        }

                        // A network that fits the length and pattern but fails Luhn is skipped, so
                        // a Luhn failure on every candidate ends in the card-number error below.
                        if (sum % 10 == 0) {
                            matchedCardIndex = i
                            errorMessage = ""
                            break
                        }

                }

            }

            matchedCardIndex?.let {

                // CVV Validation
                val cardNetworkObj = cardBinArray.getJSONObject(it)
                val cardDetailsCVV = cardDetails.cvv
                val allowedCVVLength = cardNetworkObj.optString("cvvLength")

                b_2.e("NewCardAdditionValidation", "Validating CVV", null)


                val cvvPattern = Pattern.compile("^[0-9]{3,4}\$")

                // The CVV must be 3 or 4 digits and also exactly the matched network's cvvLength,
                // so "123" fails for a network that requires 4.
                if (!cvvPattern.matcher(cardDetailsCVV)
                        .matches() || cardDetailsCVV.length != allowedCVVLength.toInt()
                ) {
                    errorMessage = "Invalid CVV. Please enter a valid CVV."

                    return
                }


                // Card Expiry  Validation

                b_2.e("NewCardAdditionValidation", "Validating Card Expiry Date", null)

                // Month Validation
                val monthPattern = Pattern.compile("^(0[1-9]|1[0-2])$")

                val isExpiryValid = isExpiryValid(
                    cardDetails.expiryMonth,
                    cardDetails.expiryYear,
                    monthPattern
                )

                if (!isExpiryValid) {
                    errorMessage = "Invalid Expiry Date. Please enter a valid expiry date."

                    return
                }

                val cardHolderNameVerificationPattern =
                    cardHolderNameVerificationConfigObj.optString("verification")

                val cardHolderNamePattern = Pattern.compile(cardHolderNameVerificationPattern)

                // matches() requires the entire holder name to fit the configured pattern, not
                // just part of it.
                if (!cardHolderNamePattern.matcher(cardDetails.cardHolderName).matches()) {
                    errorMessage = "Invalid Card Holder Name. Please enter a valid card holder name."

                    return
                }


            } ?: run {
                // Reached only when no network accepted the number, and in that case CVV, expiry
                // and name are never checked.
                errorMessage = "Invalid Card Number. Please enter a valid card number."
            }
        }

        /**
         * The month must be exactly "01" to "12" and the year four digits from 2011 to 2099 before
         * any date comparison. A card is still valid during its expiry month: with today in March
         * 2025, "03"/"2025" returns true and "02"/"2025" returns false.
         */
        private fun isExpiryValid(month: String, year: String, monthPattern: Pattern): Boolean {
            if (month.isEmpty()) return false
            if (year.isEmpty()) return false

            if (month.length != 2 || !monthPattern.matcher(month).matches()) return false

            val yearPattern = Pattern.compile("^20((1[1-9])|([2-9][0-9]))$")
            if (year.length != 4 || !yearPattern.matcher(year).matches()) return false

            b_2.e("NewCardAdditionValidation", "Checking if expiry date is in the future", null)

            return try {

                val monthInt = month.toIntOrNull() ?: return false
                val yearInt = year.toIntOrNull() ?: return false

                if (monthInt !in 1..12) return false

                val now = Calendar.getInstance()
                val currentYear = now.get(Calendar.YEAR)
                // Calendar.MONTH counts from 0, so 1 is added to compare against the card's
                // 1-based month.
                val currentMonth = now.get(Calendar.MONTH) + 1

                if (yearInt > currentYear) return true
                if (yearInt == currentYear && monthInt >= currentMonth) return true

                false
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Returns true unless the text from b() ends with ".class" in any letter case, so
         * "A.CLASS" is rejected too.
         */
        fun isNotClassFile(path: K3.l_2): Boolean {
            return !path.b().endsWith(".class", ignoreCase = true)
        }

        // Serializes the cues as bundles under "c" and the duration under "d"
        fun encodeCues(cues: C_2<*>, durationUs: Long): ByteArray {
            val toBundle = q_2(2)
            val bundles = ArrayList<Bundle>(cues.size)
            val iterator = cues.iterator()
            while (iterator.hasNext()) {
                bundles.add(toBundle.apply(iterator.next()) as Bundle)
            }
            val bundle = Bundle()
            bundle.putParcelableArrayList("c", bundles)
            bundle.putLong("d", durationUs)
            val parcel = Parcel.obtain()
            parcel.writeBundle(bundle)
            // marshall must run before recycle, because a recycled Parcel goes back to the pool
            // and may be reused.
            val bytes = parcel.marshall()
            parcel.recycle()
            return bytes
        }

        /**
         * The text is written into a fresh K3.a_2 and then passed to L3.b_2.d together with the
         * `normalize` flag.
         */
        fun toPath(path: String, normalize: Boolean): K3.l_2 {
            val buffer = K3.a_2()
            buffer.p(path)
            return L3.b_2.d(buffer, normalize)
        }

        /**
         * Uses File.toString, which is the path as the File was built, and never asks for
         * normalization.
         */
        fun fileToPath(file: File): K3.l_2 {
            val path = file.toString()
            return toPath(path, false)
        }
    }

    private fun ignoreDiagnostic() {}

    private fun ignoreResult(code: Int, data: Serializable?) {}

    override fun a(): y_2 {
        return g1.q_2(-9223372036854775807L)
    }

    /**
     * Only variant 5 accepts anything, and it accepts exactly the eight MIME types that c and h
     * handle.
     */
    override fun b(format: t_2): Boolean {
        return when (variant) {
            5 -> {
                val mimeType = format.m
                mimeType == "text/x-ssa" || mimeType == "text/vtt"
                        || mimeType == "application/x-mp4-vtt" || mimeType == "application/x-subrip"
                        || mimeType == "application/x-quicktime-tx3g"
                        || mimeType == "application/pgs" || mimeType == "application/dvbsubs"
                        || mimeType == "application/ttml+xml"
            }
            else -> false
        }
    }

    /**
     * A caller should check b first: for variant 5, a null or unlisted MIME type throws. dvbsubs,
     * pgs, mp4-vtt and tx3g give 2, and the four text-based formats give 1. Every other variant
     * returns 1 without looking at the format.
     */
    override fun c(format: t_2): Int {
        when (variant) {
            5 -> {
                val mimeType = format.m
                if (mimeType != null) {
                    when (mimeType) {
                        "application/dvbsubs",
                        "application/pgs",
                        "application/x-mp4-vtt",
                        "application/x-quicktime-tx3g" -> return 2
                        "text/vtt",
                        "text/x-ssa",
                        "application/x-subrip",
                        "application/ttml+xml" -> return 1
                    }
                }
                throw IllegalArgumentException("Unsupported MIME type: $mimeType")
            }
            else -> return 1
        }
    }

    override fun d(menu: n_2, allMenusAreClosing: Boolean) {}

    @Throws(IOException::class)
    override fun e(uri: Uri, inputStream: K0.j_2): Any? {
        return A_2.M(BufferedReader(InputStreamReader(inputStream)).readLine())
    }

    override fun f(input: g1.k_2): Long {
        return -1L
    }

    /**
     * The cast depends on the variant: variant 15 expects an EditTextPreference and all others a
     * ListPreference, so a mismatched preference throws ClassCastException. An empty value falls
     * back to a string resource.
     */
    override fun g(preference: Preference): CharSequence? {
        return when (variant) {
            15 -> {
                val summaryPreference = preference as EditTextPreference
                if (TextUtils.isEmpty(summaryPreference.text)) summaryPreference.i.getString(2131623994) else summaryPreference.text
            }
            else -> {
                val summaryPreference = preference as ListPreference
                if (TextUtils.isEmpty(summaryPreference.entry)) summaryPreference.i.getString(2131623994) else summaryPreference.entry
            }
        }
    }

    /**
     * Variant 5 builds a parser per MIME type, and only dvbsubs, tx3g and ssa receive the format's
     * initialization data. Any other variant throws for every format.
     */
    override fun h(format: t_2): D1.l_2 {
        when (variant) {
            5 -> {
                val mimeType = format.m
                if (mimeType != null) {
                    val initializationData = format.p
                    when (mimeType) {
                        "application/dvbsubs" -> return F1.h(initializationData)
                        "application/pgs" -> return G1.b_2(0)
                        "application/x-mp4-vtt" -> return L1.a_2(0)
                        "text/vtt" -> return B1.i_2(8, 0.toByte())
                        "application/x-quicktime-tx3g" -> return K1.a_2(initializationData)
                        "text/x-ssa" -> return H1.b_2(initializationData)
                        "application/x-subrip" -> return I1.a_2()
                        "application/ttml+xml" -> return J1.e_2()
                    }
                }
                throw IllegalArgumentException("Unsupported MIME type: $mimeType")
            }
            else -> throw IllegalStateException("This SubtitleParser.Factory doesn't support any formats.")
        }
    }

    /**
     * Variant 18 ignores results. Otherwise codes 6, 7 and 8 are logged as errors with `data` cast
     * to Throwable, so a non-Throwable payload there throws. Code 9 and unknown codes log an empty
     * message.
     */
    override fun i(code: Int, data: Serializable?) {
        when (variant) {
            18 -> {}
            else -> {
                val result = when (code) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", result)
                } else {
                    Log.e("ProfileInstaller", result, data as Throwable?)
                }
            }
        }
    }

    override fun j(position: Long) {}

    override fun k(menu: n_2): Boolean {
        return false
    }

    /**
     * Must be called on a non-zero variant, because variant 0 returns a String and the ApiResponse
     * cast would throw. Failures while recording events are swallowed so they cannot change the
     * validation result.
     */
    suspend fun validateCard(
        cardDetails: CardDetails,
        objectFactory: ObjectFactory
    ): Boolean {
        val response = fetchCardConfigOrMappingId(objectFactory) as ApiResponse
        val isSuccess = response.isSuccess
        val cardConfigResponseJson = response.response

        if (isSuccess) {
            b_2.e("NewCardAdditionValidation", "Card validation data fetched successfully", null)
            try {
                val eventBatcher = SdkUtils.getObjectFactory().get(EventBatcher::class.java) as EventBatcher
                eventBatcher.saveEvent(eventBatcher.createEvent("CARD_VALIDATION_API_SUCCESS"))
            } catch (_: Exception) {

            }
        } else {
            val failureMetadata = mapOf("errorMessage" to cardConfigResponseJson.toString())
            try {
                val eventBatcher = SdkUtils.getObjectFactory().get(EventBatcher::class.java) as EventBatcher
                val event = eventBatcher.createEvent("CARD_VALIDATION_API_FAILURE")
                failureMetadata.forEach { (k, v) ->
                    event.putEventData(k, v)
                }
                eventBatcher.saveEvent(event)
            } catch (_: Exception) {

            }
            // On API failure the raw response text becomes the error message, and no card checks
            // run.
            errorMessage = cardConfigResponseJson.toString()
            return false

        }


        return try {
            // A missing "networks" or "cardHolderName" key throws and is turned into a false
            // result, with the exception message stored.
            val cardConfigJsonObj = JSONObject(cardConfigResponseJson)
            val cardBinArray = cardConfigJsonObj.getJSONArray("networks")
            val cardHolderNameVer = cardConfigJsonObj.getJSONObject("cardHolderName")

            validateCardDetails(cardBinArray, cardDetails, cardHolderNameVer)
            // The result depends entirely on what validateCardDetails left in the shared
            // errorMessage.
            return errorMessage.isEmpty()
        } catch (e: Exception) {
            errorMessage = e.message ?: "Error parsing card validation data"
            false
        }
    }

    override fun m(primary: T0.l_2, secondary: T0.i_2): p_2 {
        return T0.o_2(primary, secondary)
    }

    // Variant 0 resolves a stored mapping id; other variants fetch the card configuration
    suspend fun fetchCardConfigOrMappingId(objectFactory: ObjectFactory): Any? {
        return when (variant) {
            0 -> {
                // When mapping ids are disabled, the sentinel is returned and no network call is
                // made.
                if (SdkUtils.isMappingIdDisabled(objectFactory)) {
                    return ObjectFactory.NO_MAPPING_ID
                }
                val mappingId = fetchMappingId(objectFactory)
                // A non-blank id gets one generated value: "SIMP" followed by the 32 upper-case
                // hex characters of a random UUID without dashes, stored under "mappingId" plus
                // the id. Later calls with the same id return that stored value, so it stays
                // stable across calls. A null or blank id is returned unchanged.
                if (mappingId != null && !mappingId.isBlank()) {
                    val sharedPrefs = objectFactory.get(SdkPreferences::class.java) as SdkPreferences
                    val key = "mappingId$mappingId"
                    if (sharedPrefs.getPreferences().contains(key)) {
                        sharedPrefs.getPreferences().getString(key, "")
                    } else {
                        val dPrefix = "SIMP"
                        val uuid = UUID.randomUUID()
                        val dCardKey = uuid.toString().replace("-", "").uppercase(Locale.getDefault())
                        val dCard = dPrefix + dCardKey
                        sharedPrefs.putString(key, dCard)
                        dCard
                    }
                } else {
                    mappingId
                }
            }
            else -> {
                b_2.e("NewCardAdditionValidation", "Fetching card validation data from API", null)
                try {
                    val eventBatcher = SdkUtils.getObjectFactory().get(EventBatcher::class.java) as EventBatcher
                    eventBatcher.saveEvent(eventBatcher.createEvent("CARD_VALIDATION_API_CALLED"))
                } catch (_: Exception) {
                }

                val validCardBinNetworkApiHelper = ApiHelperFactory.create(objectFactory)
                val url = "https://api.example/web-sdk/v1/cards/config"

                // The response object is returned without inspection, and validateCard is the one
                // that casts it to ApiResponse.
                ApiRequests.request(14, validCardBinNetworkApiHelper, url, null)
            }
        }
    }

    /**
     * Turns the callback-based fetchMappingConfig into a suspension that resumes with whatever
     * string the callback delivers. The result is null when the parsed response is null or has no
     * "mappingId".
     */
    suspend fun fetchMappingId(objectFactory: ObjectFactory): String? {
        val request = MappingIdRequest(objectFactory)
        val mappingConfig = suspendCoroutine<String?> { continuation ->
            SdkUtils.fetchMappingConfig(objectFactory, request) { result -> continuation.resume(result) }
        }
        val response = JsonModel.fromJson(
            mappingConfig,
            objectFactory,
            MappingIdResponse::class.java
        ) as MappingIdResponse?

        return response?.get("mappingId") as String?
    }

    override fun v(): p_2 {
        return T0.o_2(T0.l_2.l, null)
    }

    /**
     * Variant 18 stays silent, and every other variant logs a debug message.
     */
    override fun w() {
        when (variant) {
            18 -> {}
            else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

}
