/*
 * Opens the SETTINGS preferences file, the same file that IntentSdkConfig opens.
 */
package analytics

import app.sdk.storage.SdkPreferences

/** The event batching settings, in the file that a config refresh writes. */
class EventBatchingConfig {
    val store = SdkPreferences(SdkPreferences.SETTINGS)
}
