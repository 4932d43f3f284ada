/*
 * Checks ApiHelper.INSTANCE.refreshConfig against the Gateway server, with merchant id "M1"
 * planted in the app's meta-data so that it shows in the config path. A SUCCESS answer is stored
 * in EventBatchingConfig's preferences, which the EventBatcher then follows. While that config is
 * still valid, the next refresh does not call the server. Any other code stores nothing. A failed
 * fetch moves the valid-till time forward by the stored valid-for time and logs an event.
 */
package app.sdk.core

import analytics.EventBatchingConfig
import android.os.Bundle
import app.events.EventBatcher
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.Gateway
import testing.answer
import testing.storedEvents

@RunWith(RobolectricTestRunner::class)
class ConfigRefreshTest {
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = Gateway.start()
        Gateway.setUpFactory()
        // The meta-data key is the one that ApiHelper's code names.
        val classText = String(ApiHelper::class.java.getResourceAsStream("ApiHelper.class")!!.readBytes(), Charsets.ISO_8859_1)
        // The regex takes the first run of word chars and dots that ends in ".MerchantId".
        val merchantIdKey = Regex("[\\w.]+\\.MerchantId").find(classText)!!.value
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString(merchantIdKey, "M1") }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun settings() = EventBatchingConfig().store.getPreferences()

    private fun refresh() = runBlocking { ApiHelper.INSTANCE.refreshConfig(ObjectFactory) }

    @Test
    fun successfulRefreshStoresSettingsThatSteerTheBatcher() {
        server.answer(200, """{"code":"SUCCESS","data":{"sdkStartupConfig":{"eventBatching":{"enabled":false,
            "eventIngestionEnabled":true,"timeoutMs":5000,"delayMs":200,"batchSize":3,"localEventSizeLimit":40},
            "validForMs":3600000,"sdk_config_is_should_show_enabled":true,"paymentOptions":{"enabled":true,"timeoutMs":900}}}}""")
        refresh()
        assertEquals("/apis/pg-meta/apis/sdk/v3/merchants/M1/config", server.takeRequest().path)
        assertEquals(listOf("SDK_SYNC_CONFIG_SUCCESS"), storedEvents().map { it.getString("eventName") })
        val stored = settings().all
        // Each answer field lands under its own key and type: the batch size as an Int, and times
        // and limits as Longs. valid_till is left out because it depends on the clock.
        assertEquals(
            mapOf("event_batching_enabled" to false, "event_batching_event_ingestion_enabled" to true, "event_batching_timeout_ms" to 5000L,
                "event_batching_delay_ms" to 200L, "event_batching_batch_size_int" to 3, "event_local_event_size_limit" to 40L,
                "sdk_config_valid_for_ms" to 3600000L, "sdk_config_is_should_show_enabled" to true,
                "payment_options_is_enabled" to true, "payment_options_api_timeout" to 900L),
            stored - "sdk_config_valid_till_ms")
        // validForMs is 3,600,000, so valid_till is about now plus one hour. The 3,500,000 bound
        // leaves 100 seconds for the test to run.
        assertTrue(stored["sdk_config_valid_till_ms"] as Long > System.currentTimeMillis() + 3500000)

        val batcher = ObjectFactory.get(EventBatcher::class.java) as EventBatcher
        // "enabled": false in the answer turns batching off.
        assertFalse(batcher.isBatchingEnabled)
        batcher.saveEvent(batcher.createEvent("AFTER"))
        assertEquals(1, storedEvents().size)

        refresh()
        // The second refresh finds the stored config still valid and sends no request, so the
        // count stays at 1.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun otherCodeStoresNothingAndFailedFetchMovesValidTill() {
        server.answer(200, """{"code":"FAILED","data":{"sdkStartupConfig":{"validForMs":1000}}}""")
        refresh()
        // Even the validForMs in a FAILED answer is not stored.
        assertEquals(emptyMap<String, Any>(), settings().all)

        // Nothing was stored before, so this refresh still calls the server. The valid-for value
        // planted here is what the failure adds to the current time.
        settings().edit().putLong("sdk_config_valid_for_ms", 60000).apply()
        server.answer(503)
        val before = System.currentTimeMillis()
        refresh()
        assertEquals(2, server.requestCount)
        // With 60,000 stored, a 503 sets valid_till to at least the start time plus 60,000, which
        // puts off the next try.
        assertTrue(settings().getLong("sdk_config_valid_till_ms", 0) >= before + 60000)
        val failed = storedEvents().last()
        assertEquals("SDK_SYNC_CONFIG_FAILED", failed.getString("eventName"))
        assertEquals(503, failed.getJSONObject("eventData").getInt("responseCode"))
    }
}
