/*
 * Robolectric tests of EventBatcher against a MockWebServer; setUp starts the server, sets the
 * factory up, fetches the batcher and writes its timing settings. The tests check that recorded
 * events carry the session's ids and a rising counter. They also check that syncing sends events
 * in batches of the set size to the ingestion path, and that a failed batch is sent again.
 * Finally, they check that switching batching off stores and sends nothing.
 */
package app.events

import app.sdk.core.ObjectFactory
import config.AnalyticsManagerConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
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
class EventBatcherTest {
    private lateinit var server: MockWebServer
    private lateinit var batcher: EventBatcher

    @Before
    fun setUp() {
        server = Gateway.start()
        Gateway.setUpFactory()
        batcher = ObjectFactory.get(EventBatcher::class.java) as EventBatcher
        // Writes the delay and timeout, in milliseconds, under their settings keys before any test
        // records or syncs.
        settings().edit().putLong("event_batching_delay_ms", 100).putLong("event_batching_timeout_ms", 2000).apply()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun settings() = analytics.EventBatchingConfig().store.getPreferences()

    /**
     * This is null when no events are pending.
     */
    private fun pending() = AnalyticsManagerConfig().getPreferences().getString("1bca992e", null)

    private fun record(vararg names: String) = names.forEach { batcher.saveEvent(batcher.createEvent(it)) }

    private fun postedNames(): List<String> {
        // Waits up to five seconds for the next request; if none arrives, the result is null and
        // the !! throws.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/apis/pg-ingestion/client/v1/events/batch", request.path)
        assertEquals("Bearer tok", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("ANDROID", body.getJSONObject("sdkContext").getString("platform"))
        val events = body.getJSONArray("events")
        return List(events.length()) { events.getJSONObject(it).getString("eventName") }
    }

    @Test
    fun recordsEventsThenSyncsThemInBatches() {
        // With a batch size of 2, the three events go out as A and B, then C.
        settings().edit().putInt("event_batching_batch_size_int", 2).apply()
        record("A", "B", "C")
        val stored = storedEvents()
        assertEquals(listOf("A", "B", "C"), stored.map { it.getString("eventName") })
        val data = stored[0].getJSONObject("eventData")
        assertEquals("T1 O1 U1 F1", listOf("transactionId", "merchantOrderId", "merchantUserId", "flowId").joinToString(" ") { data.getString(it) })
        // The session id stored in events has its dashes removed, so the 36-character UUID becomes
        // 32 characters.
        assertEquals(ObjectFactory.sessionId!!.replace("-", ""), data.getString("sessionId"))
        // Each saved event's counter is one above the counter of the event before it.
        assertEquals(data.getLong("sdkEventCounter") + 1, stored[1].getJSONObject("eventData").getLong("sdkEventCounter"))

        // There is one queued answer per batch, so both batches get a 200.
        server.answer(200)
        server.answer(200)
        runBlocking { batcher.syncEvents() }
        assertEquals(listOf("A", "B"), postedNames())
        assertEquals(listOf("C"), postedNames())
        assertNull(pending())
        // The running flag must be cleared once a sync pass ends.
        assertFalse(EventBatcher.eventSyncRunning)
    }

    @Test
    fun failedBatchIsSentAgainOnALaterPass() {
        record("A")
        // The 500 leaves A pending, so the same event is posted again, and the 200 then clears it.
        server.answer(500)
        server.answer(200)
        runBlocking { batcher.syncEvents() }
        assertEquals(listOf("A"), postedNames())
        assertEquals(listOf("A"), postedNames())
        assertNull(pending())
    }

    @Test
    fun switchedOffBatchingStoresNothingAndSyncCanStartAgain() {
        settings().edit().putBoolean("event_batching_event_ingestion_enabled", false).apply()
        record("A")
        assertNull(pending())
        // With batching itself off, a sync sends no request but still leaves the running flag
        // cleared.
        settings().edit().putBoolean("event_batching_enabled", false).apply()
        runBlocking { batcher.syncEvents() }
        assertFalse(EventBatcher.eventSyncRunning)
        assertTrue(server.requestCount == 0)
    }
}
