/*
 * Events get shared fields and a process-wide counter, are turned into JSON and are appended to
 * one preference string, with "@%#" between entries. syncEvents runs a loop that, on each round
 * with a network connection, has sendBatch take up to batchSize events off that string, write the
 * rest back and hand the batch with a token to ApiHelper's ingestEvents. A scheduled task ends the
 * loop after the timeout, and the companion flag turns away a second call while one loop is
 * active. Every method other than c reads the lateinit objectFactory, so c must run first.
 */
package app.events

import analytics.Event
import analytics.EventBatchingConfig
import analytics.JsonHelper

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.support.v4.media.session.b_2

import app.sdk.core.InitializationOptions
import app.sdk.core.ObjectFactory
import app.sdk.core.ObjectFactoryInitializationStrategy

import config.AnalyticsManagerConfig

import app.sdk.util.SdkUtils

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.delay

import app.sdk.core.ApiHelper

import org.json.JSONObject

class EventBatcher
    : ObjectFactoryInitializationStrategy {
		lateinit var objectFactory: ObjectFactory

		suspend fun syncEvents() {
			// The flag lives in the companion object, so it is shared by every instance in the
			// process.
			if (eventSyncRunning) {
				b_2.e("EventIng", "event job is already running, ignoring", null)
				return
			}

			eventSyncRunning = true
			val sp = objectFactory.get(AnalyticsManagerConfig::class.java) as AnalyticsManagerConfig
			val ses = Executors.newSingleThreadScheduledExecutor()
			val batchingConfig = objectFactory.get(EventBatchingConfig::class.java) as EventBatchingConfig

			// An absent preference counts as enabled. The flag is cleared by hand here because
			// this return comes before the try/finally below.
			if (!batchingConfig.store.getPreferences().getBoolean("event_batching_enabled", true)) {
				b_2.e("EventIng", "event batching not enabled", null)
				eventSyncRunning = false
				return
			}
			// With the defaults of 15000 ms and 600000 ms, the loop makes about 600000 / 15000 =
			// 40 rounds of up to 6 events each.
			val eventBatchingInterval = batchingConfig.store.getPreferences().getLong("event_batching_delay_ms", 15000)
			val eventBatchingTimeout = batchingConfig.store.getPreferences().getLong("event_batching_timeout_ms", 600000)
			val batchSize = batchingConfig.store.getPreferences().getInt("event_batching_batch_size_int", 6)
			var isRunning = true

			// Ends the ingestion loop once the batching timeout has passed
			ses.schedule(Runnable {
				isRunning = false
				ses.shutdown()
			}, eventBatchingTimeout, TimeUnit.MILLISECONDS)
			try {
				// isRunning is checked only at the top of a round, so a round already under way,
				// delay included, runs to its end before the loop stops.
				while (isRunning) {
					val connectivityManager = objectFactory.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
					val activeNetworkInfo = connectivityManager.activeNetworkInfo
					if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting) {
						b_2.e("EventIng", "submitting event batch", null)
						sendBatch(sp, batchSize)
					} else {
						b_2.e("EventIng", "network not available for event ingestion", null)
					}
					// If the coroutine is cancelled, the CancellationException thrown here is
					// caught below, and finally still clears the flag.
					delay(eventBatchingInterval)
				}
			} catch (e: Exception) {
				b_2.e("EventIng", "caught error in event ingestion", e)
			} finally {
				b_2.e("EventIng", "event sync can now happen again", null)
				// Runs on a normal exit and on an exception, so a later call can start a new loop.
				eventSyncRunning = false
			}

		}

		override fun c(objectFactory: ObjectFactory, options: InitializationOptions?) {
			this.objectFactory = objectFactory
		}
		override fun a(): Boolean {
			return true
		}
		// Pending events are kept under "1bca992e" as one string joined by "@%#"
		suspend fun sendBatch(prefs: AnalyticsManagerConfig, batchSize: Int) {
			val events = prefs.getPreferences().getString("1bca992e", null)
			if (events == null || events.isBlank()) {
				b_2.e("EventIng", "no event to sync", null)
				return
			}
			// clear() removes every entry in these preferences; the events that are not sent are
			// written back further down.
			prefs.getPreferences().edit().clear().commit()
			val eventsList = events.split("@%#")
			// The batch length is min(batchSize, count). For 8 events and a batch size of 6,
			// indices 0–5 are sent, and indices 6 and 7 are kept as "e6@%#e7", with no separator
			// at the end.
			val eventBatch = Array(Math.min(batchSize, eventsList.size)) { "" }
			val eventsToSave = StringBuilder()
			// With exactly batchSize events, nothing is kept back.
			if (eventsList.size >= batchSize) {
				for (i in 0 until batchSize) {
					eventBatch[i] = eventsList.get(i)
				}

				for (i in batchSize until eventsList.size - 1) {
					eventsToSave.append(eventsList.get(i)).append("@%#")
				}

				if (eventsList.size > batchSize) {
					eventsToSave.append(eventsList.get(eventsList.size - 1))
				}
			} else if (!eventsList.isEmpty()) {
				b_2.e("EventIng", "submitting smaller batch of size " + eventsList.size, null)

				var i = 0
				for (eventString in eventsList) {
					eventBatch[i++] = eventString
				}
			}

			if (eventsToSave.isNotEmpty()) {
				val eventsToSaveString = eventsToSave.toString()
				// Anything stored since the clear stays in front, and the kept events are appended
				// after it.
				val existingEvents = prefs.getPreferences().getString("1bca992e", null)
				val updatedEvents = if (existingEvents != null) "$existingEvents@%#$eventsToSaveString" else eventsToSaveString
				prefs.saveString("1bca992e", updatedEvents)
			}
			// A missing token is sent as an empty string.
			val token: String? = objectFactory.getValue("KEY_PRIMER_TOKEN") as String?
			ApiHelper.DEFAULT_INSTANCE.ingestEvents(objectFactory, token ?: "", eventBatch)
		}
		// eventName may be null; it is stored as given.
		fun createEvent(eventName: String?): Event {
			val event = objectFactory.get(Event::class.java) as Event
			event.put("eventName", eventName)
			return event
		}
		// Each of the four factory values goes into eventData only when it is non-null. The
		// session id has its hyphens removed, or is empty when absent. The counter starts at 0 and
		// goes up once per call, across all instances.
		fun addCommonFields(event: Event) {
			val transactionId = objectFactory.getValue("transactionId")
			if (transactionId != null) {
				JsonHelper.putValue(event.get("eventData") as JSONObject, event.payload, "transactionId", transactionId)
			}

			val merchantOrderId = objectFactory.getValue("merchantOrderId")
			if (merchantOrderId != null) {
				JsonHelper.putValue(event.get("eventData") as JSONObject, event.payload, "merchantOrderId", merchantOrderId)
			}

			val merchantUserId = objectFactory.getValue("merchantUserId")
			if (merchantUserId != null) {
				JsonHelper.putValue(event.get("eventData") as JSONObject, event.payload, "merchantUserId", merchantUserId)
			}

			val flowId = objectFactory.getValue("flowId")
			if (flowId != null) {
				JsonHelper.putValue(event.get("eventData") as JSONObject, event.payload, "flowId", flowId)
			}

			val sessionId = objectFactory.sessionId?.replace("-", "") ?: ""
			event.putEventData("sessionId", sessionId)
			event.putEventData("sdkEventCounter", eventCounter.getAndIncrement())
		}
		// A null event throws at the !! and lands in the catch, so nothing is stored. The config
		// comes from SdkUtils' factory, while the fields and the check use this.objectFactory.
		fun saveEvent(event: Event?) {
			try {
				val objectFactory = SdkUtils.getObjectFactory()
				if (this.isBatchingEnabled) {
					addCommonFields(event!!)
					val eventJsonString = event.toJsonString()
					b_2.e("EventIng", "new event to save= $eventJsonString", null)
					val config = objectFactory.get(AnalyticsManagerConfig::class.java) as AnalyticsManagerConfig
					val eventAccumulator = config.getPreferences().getString("1bca992e", null)
					// The first event is stored alone; each later one is added after "@%#".
					val updatedEvents = if (eventAccumulator != null) "$eventAccumulator@%#$eventJsonString" else eventJsonString
					config.saveString("1bca992e", updatedEvents)
				}
			} catch (e: Exception) {
				b_2.e("EventIng", "exception while saving event", e)
			}
		}
		// Both flags must be true, and an absent flag counts as true; a null config gives false.
		val isBatchingEnabled: Boolean
	get() {
		val batchingConfig = objectFactory.get(EventBatchingConfig::class.java) as EventBatchingConfig?
		if (batchingConfig != null) {
			val preferences: SharedPreferences = batchingConfig.store.getPreferences()
			if (preferences.getBoolean("event_batching_enabled", true)) {
				if (batchingConfig.store.getPreferences().getBoolean("event_batching_event_ingestion_enabled", true)) {
					return true
				}
			}
		}
		return false
	}

		companion object {
			@JvmField
			var eventSyncRunning = false

			@JvmField
			val eventCounter = AtomicLong()
		}
}
