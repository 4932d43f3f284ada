/*
 * Holds config and ingestion types: IntentSdkConfig opens the SETTINGS file, and the request
 * classes take the JsonModel or Event shape unchanged.
 */
package model

import analytics.Event
import app.sdk.data.JsonModel
import app.sdk.storage.SdkPreferences

/** The SDK settings that a config refresh writes. */
class IntentSdkConfig {
    val storage = SdkPreferences(SdkPreferences.SETTINGS)
}

class ConfigResponse : JsonModel()

/** One event of an ingestion batch. */
class EventRequest : Event()

/** The body of an ingestion batch. */
class MerchantRequest : JsonModel()
