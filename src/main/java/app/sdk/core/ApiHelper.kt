/*
 * Provides SDK network and device helpers: batched event ingestion, a timed refresh of stored SDK
 * configuration, lookup of native libraries inside the installed APKs, and deletion of text around
 * the cursor that snaps to marker spans. ingestEvents and refreshConfig both pick a base URL from
 * the current environment, build their requests from objects supplied by the passed ObjectFactory,
 * and post them through ApiHelperFactory and ApiRequests. refreshConfig persists values into the
 * config storage that gates its own next run through the "sdk_config_valid_till_ms" timestamp.
 * findNativeLibrary and findNativeLibraryAbis both walk the APK list from getApkPaths.
 * deleteSpansAround works only on a collapsed selection and reports through its return value
 * whether it deleted anything.
 */
package app.sdk.core

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.support.v4.media.session.b_2
import android.text.Editable
import android.text.Selection
import app.network.ApiEndpoint
import app.network.helper.ApiHelperFactory
import app.events.EventBatcher
import app.sdk.config.Environment
import ingest.IngestRequest
import android.view.inputmethod.InputConnection
import app.sdk.util.SdkUtils
import model.ConfigResponse
import model.EventRequest
import model.IntentSdkConfig
import model.MerchantRequest
import app.sdk.data.JsonModel
import sdk.SdkContext
import nativelib.NativeLibrary
import nativelog.NativeLibraryLogger
import app.network.request.ApiRequests
import span.MarkerSpan
import storage.PendingEventStore
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.regex.Pattern
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiHelper {

    /**
     * Converts each raw JSON event string into an EventRequest, sends all of them in one POST, and
     * on failure appends the raw strings to a pending-event store so they are kept for later.
     */
    suspend fun ingestEvents(objectFactory: ObjectFactory, flowId: String, events: Array<String>) {
        val ingestRequest = IngestRequest(flowId, events, objectFactory)

        val client = ApiHelperFactory.create(objectFactory)
        val environmentType = SdkUtils.getEnvironment(objectFactory)
        // Only the three simulator and stage environments have their own endpoint; every other
        // environment, including any unlisted value, posts to production.
        val endpoint = when(environmentType){
            Environment.UAT_SIMULATOR -> ApiEndpoint.SIMULATOR_UAT
            Environment.STAGE -> ApiEndpoint.API_STAGE
            Environment.STAGE_SIMULATOR -> ApiEndpoint.SIMULATOR_STAGE
            else -> ApiEndpoint.API_PRODUCTION
        }

        val url = "${endpoint.baseUrl}/apis/pg-ingestion/client/v1/events/batch"
        val requestFactory = ingestRequest.objectFactory
        val eventList = ArrayList<Any?>(events.size)
        for (event in events) {
            val eventData = requestFactory.get(EventRequest::class.java) as EventRequest
            // A malformed event is not dropped: a parse error only stops filling that one
            // EventRequest, and it is still added to the batch below with whatever fields were set
            // before the error.
            try {
                val jsonObject =  JSONObject(event)
                eventData.put("eventName", if (!jsonObject.isNull("eventName")) jsonObject.getString("eventName") else null)
                val eventDataObject = if (!jsonObject.isNull("eventData")) jsonObject.getJSONObject("eventData") else null
                eventDataObject?.let { data ->
                    data.keys().forEach {
                        // opt returns null only for a missing key, so a JSON null value in
                        // eventData is still copied, as JSONObject.NULL.
                        if (data.opt(it) != null) {
                            eventData.putEventData(it, data.opt(it))
                        }
                    }
                }
            }catch (exception: JSONException){
                // Keep the event with whatever was parsed before the error
            }
            eventList.add(eventData.jsonObject)
        }
        // The list's string form, elements joined as "[a, b]", is parsed back into a JSONArray
        // below; if that text is not valid JSON, "events" is sent as null rather than failing the
        // call.
        val eventsJson = eventList.toString()
        val body = (requestFactory.get(MerchantRequest::class.java) as MerchantRequest).apply {
            val eventsArray = try {
                JSONArray(eventsJson)
            } catch (exception: JSONException) {
                null
            }
            this.put("events", eventsArray)
            this.put("sdkContext", (requestFactory.get(SdkContext::class.java) as SdkContext).jsonObject)
        }.toJsonString().replace("\n","")

        // A missing authorization is sent as an empty header value instead of omitting the header.
        val headers = mapOf(Pair("Authorization", ingestRequest.authorization ?: ""))

        val apiResponse = ApiRequests.post(client, url, body, headers)
        if(apiResponse.isSuccess){
            b_2.e("EventApi", "events ingested", null)
        }else {
            b_2.e("EventApi", "Failed to inject event", null)
            val store = objectFactory.get(PendingEventStore::class.java) as PendingEventStore
            // Events are stored as one string joined with "@%#"; for example, a stored "a@%#b"
            // plus new events ["c","d"] becomes "a@%#b@%#c@%#d", so anything reading the store
            // back must split on the same separator.
            val newEvent = events.joinToString("@%#")

            val storedEvents = store.preferences().getString("1bca992e", null)
            val eventJson = if (storedEvents != null) storedEvents + "@%#" + newEvent else newEvent
            store.putString("1bca992e", eventJson)
        }
    }


   /**
    * Fetches the merchant's SDK config only once the stored valid-till time has passed, writes
    * each recognised setting into config storage, and records success or failure events through
    * the EventBatcher.
    */
   suspend fun refreshConfig(objectFactory: ObjectFactory){

       val configManager = objectFactory.get(IntentSdkConfig::class.java) as IntentSdkConfig
        // The default of 0 means a device that has never stored a valid-till time always syncs on
        // its first call.
        val shouldUpdate = System.currentTimeMillis() > configManager.storage.preferences().getLong("sdk_config_valid_till_ms", 0L)
        if(!shouldUpdate){
            b_2.e("ConfigApi", "Config refresh not required", null)
        } else{
            b_2.e("ConfigApi", "sdk config sync is required", null)
            val client = ApiHelperFactory.create(objectFactory)
            val merchantId = ObjectFactory.getMetaData("com.phonepe.android.sdk.MerchantId") as String

            val environmentType = SdkUtils.getEnvironment(objectFactory)
            val endpoint = when(environmentType){
                Environment.UAT_SIMULATOR -> ApiEndpoint.SIMULATOR_UAT
                Environment.STAGE -> ApiEndpoint.API_STAGE
                Environment.STAGE_SIMULATOR -> ApiEndpoint.SIMULATOR_STAGE
                else -> ApiEndpoint.API_PRODUCTION
            }
            // The merchant id replaces the placeholder; with id "M1" the URL is the base URL
            // followed by "/apis/pg-meta/apis/sdk/v3/merchants/M1/config".
            val url = "${endpoint.baseUrl}/apis/pg-meta${"/apis/sdk/v3/merchants/{merchantId}/config".replace("{merchantId}", merchantId)}"
            val apiResponse = ApiRequests.request(14, client, url, null)

            val body = apiResponse.response

            if (apiResponse.isSuccess) {
                b_2.e("ConfigApi", "get sdk config success", null)
                try {
                    // The success event is recorded as soon as the HTTP call succeeds, before the
                    // body is parsed, so it is logged even if parsing or storing fails afterwards;
                    // any failure to record it is swallowed.
                    val eventBatcher = SdkUtils.getObjectFactory().get(EventBatcher::class.java) as EventBatcher
                    eventBatcher.saveEvent(eventBatcher.createEvent("SDK_SYNC_CONFIG_SUCCESS"))
                } catch (e: Exception) {
                    // Noop
                }
                val configResponse = JsonModel.fromJson(body, objectFactory, ConfigResponse::class.java) as ConfigResponse?
                if (configResponse != null) {
                    // Settings are applied only when the body's code is "SUCCESS"; any other code,
                    // or an unparseable body, leaves both the settings and the valid-till time
                    // unchanged, so the next call fetches again.
                    if (configResponse.get("code") as String? == "SUCCESS") {
                        // update config
                        b_2.e("ConfigApi", "updating config", null)
                        (configResponse.get("data") as JSONObject?)?.let { responseData ->
                            try {
                                // Each setting is written only when its key is present, so a key
                                // missing from the response keeps whatever value was stored
                                // before.
                                if (responseData.has("sdkStartupConfig")) {
                                    val sdkStartupConfigObject = responseData.getJSONObject("sdkStartupConfig")
                                    if (sdkStartupConfigObject.has("eventBatching")) {
                                        val eventBatchingObject = sdkStartupConfigObject.getJSONObject("eventBatching")
                                        if (eventBatchingObject.has("enabled")) {
                                            val enabled = eventBatchingObject.getBoolean("enabled")
                                            configManager.storage.putBoolean("event_batching_enabled", enabled)
                                        }
                                        if (eventBatchingObject.has("eventIngestionEnabled")) {
                                            val enabled = eventBatchingObject.getBoolean("eventIngestionEnabled")
                                            configManager.storage.putBoolean("event_batching_event_ingestion_enabled", enabled)
                                        }
                                        if (eventBatchingObject.has("timeoutMs")) {
                                            val timeoutMs = eventBatchingObject.getLong("timeoutMs")
                                            configManager.storage.putLong(timeoutMs, "event_batching_timeout_ms")
                                        }
                                        if (eventBatchingObject.has("delayMs")) {
                                            val delayMs = eventBatchingObject.getLong("delayMs")
                                            configManager.storage.putLong(delayMs, "event_batching_delay_ms")
                                        }
                                        if (eventBatchingObject.has("batchSize")) {
                                            val batchSize = eventBatchingObject.getInt("batchSize")
                                            // Unlike the other settings, the batch size goes
                                            // straight into the preferences editor under its own
                                            // key.
                                            configManager.storage.preferences().edit().putInt("event_batching_batch_size_int", batchSize).apply()
                                        }
                                        if (eventBatchingObject.has("localEventSizeLimit")) {
                                            val localEventSizeLimit = eventBatchingObject.getLong("localEventSizeLimit")
                                            configManager.storage.putLong(localEventSizeLimit, "event_local_event_size_limit")
                                        }
                                    }
                                    if(sdkStartupConfigObject.has("validForMs")){
                                        // Both the duration and the absolute expiry are stored;
                                        // with validForMs 3600000 received at time T, calls before
                                        // T+3600000 skip the refresh, and the duration is kept so
                                        // the failure path can reuse it.
                                        val validForMs = sdkStartupConfigObject.getLong("validForMs")
                                        configManager.storage.putLong(validForMs, "sdk_config_valid_for_ms")
                                        val validTill = sdkStartupConfigObject.getLong("validForMs") + System.currentTimeMillis()
                                        configManager.storage.putLong(validTill, "sdk_config_valid_till_ms")
                                    }
                                    if(sdkStartupConfigObject.has("sdk_config_is_should_show_enabled")){
                                        val isEnabled = sdkStartupConfigObject.getBoolean("sdk_config_is_should_show_enabled")
                                        configManager.storage.putBoolean("sdk_config_is_should_show_enabled", isEnabled)
                                    }
                                    if(sdkStartupConfigObject.has("paymentOptions")){
                                        val paymentOptionsObject = sdkStartupConfigObject.getJSONObject("paymentOptions")
                                        if(paymentOptionsObject.has("enabled")){
                                            val isEnabled = paymentOptionsObject.getBoolean("enabled")
                                            configManager.storage.putBoolean("payment_options_is_enabled", isEnabled)
                                        }
                                        if(paymentOptionsObject.has("timeoutMs")){
                                            val paymentOptionsApiTimeout = paymentOptionsObject.getLong("timeoutMs")
                                            configManager.storage.putLong(paymentOptionsApiTimeout, "payment_options_api_timeout")
                                        }
                                    }

                                }
                            } catch (e: Exception) {
                                // An exception here, such as a value of the wrong JSON type, stops
                                // the remaining writes, while settings already written stay
                                // stored; the error message is reported in a store-failed event.
                                val params = hashMapOf<String, Any?>().apply {
                                    this["error"] = e.localizedMessage
                                }
                                try{
                                    val eventBatcher = SdkUtils.getObjectFactory().get(EventBatcher::class.java) as EventBatcher
                                    val event = eventBatcher.createEvent("SDK_SYNC_CONFIG_STORE_FAILED")
                                    params.entries.forEach{
                                        event.putEventData(it.key, it.value)
                                    }
                                    eventBatcher.saveEvent(event)
                                }
                                catch (ignored: Exception){
                                    // Noop
                                }
                            }

                        }
                    }
                }
                else {
                    b_2.e("ConfigApi", "not able to parse sdkConfigResponse", null)
                }

            } else {
                b_2.e("ConfigApi", "get sdk config failed", null)
                // On a failed fetch, the expiry is pushed forward by the last stored duration so
                // the sync is not retried on every call; if no duration was ever stored it is 0,
                // valid-till becomes now, and the next call retries at once.
                val validFor = configManager.storage.preferences().getLong("sdk_config_valid_for_ms", 0L)
                val validTill = System.currentTimeMillis() + validFor
                configManager.storage.putLong(validTill, "sdk_config_valid_till_ms")
                val params = hashMapOf(
                    "responseCode" to apiResponse.responseCode,
                    "error" to (body ?: ""),
                    "currentTimeStr" to Date(System.currentTimeMillis()),
                    "expiresAtStr" to Date(configManager.storage.preferences().getLong("sdk_config_valid_till_ms", 0L)),
                    "lastUpdateTimeStr" to Date(configManager.storage.preferences().getLong("sdk_config_valid_till_ms", 0L) - configManager.storage.preferences().getLong("sdk_config_valid_for_ms", 0L),),
                )
                // Recording the failure event is best effort; any exception while creating or
                // saving it is swallowed so the method returns normally.
                try{
                    val eventBatcher = SdkUtils.getObjectFactory().get(EventBatcher::class.java) as EventBatcher
                    val event = eventBatcher.createEvent("SDK_SYNC_CONFIG_FAILED")
                    params.entries.forEach{
                        event.putEventData(it.key, it.value)
                    }
                    eventBatcher.saveEvent(event)
                }
                catch (ignored: Exception){
                    // Noop
                }

            }
        }
    }

    /**
     * Throws NameNotFoundException when no package with that name is installed; the returned
     * signatures array may be null.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(packageManager: PackageManager, packageName: String): Array<Signature>? {
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
    }

    fun isValidText(text: CharSequence?): Boolean {
        return false
    }

    companion object {
        @JvmField
        var sInstance: ApiHelper? = null

        @JvmField
        val DEFAULT_INSTANCE: ApiHelper = ApiHelper()

        @JvmField
        val INSTANCE: ApiHelper = ApiHelper()

        /**
         * Only IOException from close is swallowed; any other exception still propagates, and a
         * null argument is a no-op.
         */
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                    // ignored
                }
            }
        }

        /**
         * Searches the base APK and then any split APKs for the entry lib/<abi>/<path>, trying the
         * ABIs in the order given, and returns the first hit wrapped in a NativeLibrary.
         */
        @JvmStatic
        fun findNativeLibrary(
            context: Context,
            abis: Array<String>,
            path: String,
            logger: NativeLibraryLogger
        ): NativeLibrary? {
            for (apkPath in getApkPaths(context)) {
                var file: ZipFile? = null
                // Opening each APK is attempted up to five times; an APK that cannot be opened
                // after that is skipped.
                for (i in 0..4) {
                    try {
                        file = ZipFile(File(apkPath), ZipFile.OPEN_READ)
                        break
                    } catch (e: IOException) {
                    }
                }
                if (file == null) {
                    continue
                }
                for (i in 0..4) {
                    for (abi in abis) {
                        val entryName = "lib" + File.separatorChar + abi + File.separatorChar + path
                        logger.log("Looking for %s in APK %s...", entryName, apkPath)
                        val entry = file.getEntry(entryName)
                        if (entry != null) {
                            val nativeLibrary = NativeLibrary('\u0000', 24)
                            // The ZipFile is handed to the returned NativeLibrary still open, so
                            // the caller owns closing it; only APKs without a match are closed
                            // here.
                            nativeLibrary.zipFile = file
                            nativeLibrary.zipEntry = entry
                            // Found the native library in the APK.
                            return nativeLibrary
                        }
                    }
                }
                try {
                    file.close()
                } catch (e: IOException) {
                }
            }
            return null
        }

        /**
         * Collects the ABI directory names under lib/ in every APK that contain the given path;
         * the set removes duplicates across APKs, and the array order is not defined.
         */
        @JvmStatic
        fun findNativeLibraryAbis(context: Context, path: String?): Array<String> {
            // Group 1 captures the single directory name between "lib" and the path, since the
            // character class excludes the separator; with "/" as separator, "lib/arm64-v8a/x.so"
            // matched against path "x.so" yields "arm64-v8a".
            val abiPattern = Pattern.compile("lib"
                + File.separatorChar
                + "([^\\"
                + File.separatorChar
                + "]*)"
                + File.separatorChar
                + path)
            val abis: MutableSet<String> = HashSet()
            for (apkPath in getApkPaths(context)) {
                val file: ZipFile = try {
                    ZipFile(File(apkPath), ZipFile.OPEN_READ)
                } catch (e: IOException) {
                    // An APK that cannot be opened is skipped rather than failing the whole scan.
                    continue
                }
                val entries = file.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val abiMatcher = abiPattern.matcher(entry.name)
                    if (abiMatcher.matches()) {
                        abis.add(abiMatcher.group(1))
                    }
                }
                file.close()
            }
            return abis.toTypedArray()
        }

        /**
         * Deletes text before and after a collapsed cursor and, when the range touches any
         * MarkerSpan, widens the deletion to cover those spans whole; it returns true only when it
         * performed such a span deletion.
         */
        @JvmStatic
        fun deleteSpansAround(
            inputConnection: InputConnection,
            editable: Editable?,
            beforeLength: Int,
            afterLength: Int,
            inCodePoints: Boolean
        ): Boolean {
            if (editable == null || beforeLength < 0 || afterLength < 0) {
                return false
            }

            val selectionStart = Selection.getSelectionStart(editable)
            val selectionEnd = Selection.getSelectionEnd(editable)

            // Works only on a cursor, not a selected range; an unknown selection, reported as -1,
            // also returns false.
            if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
                return false
            }

            var start: Int
            var end: Int
            // With inCodePoints, lengths count code points, so a surrogate pair counts as one and
            // the range must not split a pair.
            if (inCodePoints) {
                // Step back over "beforeLength" code points; -1 marks an unpaired surrogate.
                var remainingBefore = Math.max(beforeLength, 0)
                // For example, in "ab😀" with the cursor at 4 and beforeLength 1, stepping back
                // reads the low surrogate at 3 and then the high surrogate at 2, giving start 2 so
                // the whole emoji is covered.
                start = selectionStart
                if (start >= 0 && editable.length >= start && remainingBefore >= 0) {
                    var needsHighSurrogate = false
                    while (remainingBefore != 0) {
                        if (--start < 0) {
                            // Running off the start of the text is allowed and clamps to 0, unless
                            // the scan stopped halfway through a pair, which marks the range
                            // invalid.
                            start = if (needsHighSurrogate) -1 else 0
                            break
                        }
                        val charBefore = editable[start]
                        if (needsHighSurrogate) {
                            if (!Character.isHighSurrogate(charBefore)) {
                                start = -1
                                break
                            }
                            --remainingBefore
                            needsHighSurrogate = false
                        } else if (!Character.isSurrogate(charBefore)) {
                            --remainingBefore
                        } else if (Character.isHighSurrogate(charBefore)) {
                            start = -1
                            break
                        } else {
                            needsHighSurrogate = true
                        }
                    }
                } else {
                    start = -1
                }

                // Step forward over "afterLength" code points; -1 marks an unpaired surrogate.
                var remainingAfter = Math.max(afterLength, 0)
                end = selectionEnd
                val length = editable.length
                if (end >= 0 && length >= end && remainingAfter >= 0) {
                    var needsLowSurrogate = false
                    while (remainingAfter != 0) {
                        // Reaching the end of the text stops the scan early with end at the
                        // length, unless a high surrogate is still waiting for its low half.
                        if (end >= length) {
                            if (needsLowSurrogate) {
                                end = -1
                            }
                            break
                        }
                        val charAfter = editable[end]
                        if (needsLowSurrogate) {
                            if (!Character.isLowSurrogate(charAfter)) {
                                end = -1
                                break
                            }
                            --remainingAfter
                            ++end
                            needsLowSurrogate = false
                        } else if (!Character.isSurrogate(charAfter)) {
                            --remainingAfter
                            ++end
                        } else if (Character.isLowSurrogate(charAfter)) {
                            end = -1
                            break
                        } else {
                            // A high surrogate advances end but does not count as a code point
                            // until its low surrogate is consumed on the next pass.
                            ++end
                            needsLowSurrogate = true
                        }
                    }
                } else {
                    end = -1
                }

                // An unpaired surrogate on either side aborts without deleting anything.
                if (start == -1 || end == -1) {
                    return false
                }
            } else {
                // Char-based mode just clamps to the text bounds; for example, cursor 5 with
                // beforeLength 10 gives start 0.
                start = Math.max(selectionStart - beforeLength, 0)
                end = Math.min(selectionEnd + afterLength, editable.length)
            }

            val spans = editable.getSpans(start, end, MarkerSpan::class.java)
            if (spans != null && spans.isNotEmpty()) {
                var newStart = start
                var newEnd = end
                // The deletion range becomes the union of the requested range and every span
                // found; for example, a range of [3,4] touching a span over [1,6] deletes [1,6].
                for (span in spans) {
                    val spanStart = editable.getSpanStart(span)
                    val spanEnd: Int = editable.getSpanEnd(span)
                    newStart = Math.min(spanStart, newStart)
                    newEnd = Math.max(spanEnd, newEnd)
                }
                val deleteStart = Math.max(newStart, 0)
                val deleteEnd = Math.min(newEnd, editable.length)
                // The delete is wrapped in a batch edit so the input connection sees it as one
                // change.
                inputConnection.beginBatchEdit()
                editable.delete(deleteStart, deleteEnd)
                inputConnection.endBatchEdit()
                return true
            }
            return false
        }

        /**
         * Returns the base APK path first, followed by any split APK paths, which sets the search
         * order used by findNativeLibrary.
         */
        @JvmStatic
        fun getApkPaths(context: Context): Array<String>  {
            context.applicationInfo.let{
                val splitSourceDirs: Array<String>? = it.splitSourceDirs

                return if (splitSourceDirs != null && splitSourceDirs.isNotEmpty())
                    arrayOf(it.sourceDir, *splitSourceDirs)
                else arrayOf(it.sourceDir)

            }
        }
    }
}
