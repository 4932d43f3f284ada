/*
 * Writes one value into eventData, then puts eventData back into the payload, replacing whatever
 * eventData the payload held.
 */
package analytics

import org.json.JSONObject

object JsonHelper {
    /** Puts value under key in eventData, and eventData into the event's payload. */
    fun putValue(eventData: JSONObject, payload: JSONObject, key: String, value: Any) {
        eventData.put(key, value)
        payload.put("eventData", eventData)
    }
}
