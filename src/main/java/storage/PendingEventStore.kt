package storage

import app.sdk.storage.SdkPreferences

/** Where a batch that failed to send is put back, beside the pending events. */
class PendingEventStore : SdkPreferences(EVENTS)
