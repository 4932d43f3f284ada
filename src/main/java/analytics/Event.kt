/*
 * Builds analytics events as JSON, with an empty eventData object made up front so that
 * putEventData can cast it and fill it in place.
 */
package analytics

import app.sdk.data.JsonModel
import org.json.JSONObject

/** An analytics event: {"eventName":…,"eventData":{…}}. */
open class Event : JsonModel() {
    init {
        put("eventData", JSONObject())
    }

    val payload: JSONObject
        get() = jsonObject

    fun putEventData(key: String, value: Any?) {
        (get("eventData") as JSONObject).put(key, value)
    }
}
