/*
 * Wraps a JSONObject that request bodies and answers share; fromJson parses text into a
 * factory-made instance by swapping in a new jsonObject.
 */
package app.sdk.data

import app.sdk.core.ObjectFactory
import org.json.JSONObject

/** A JSON object with put, get and toJsonString; the SDK's bodies and answers are these. */
open class JsonModel {
    var jsonObject = JSONObject()

    fun put(key: String, value: Any?) {
        jsonObject.put(key, value)
    }

    /** A JSON null reads as null. */
    fun get(key: String): Any? = jsonObject.opt(key).takeUnless { it == JSONObject.NULL }

    fun toJsonString(): String = jsonObject.toString()

    companion object {
        /** The factory's instance of type holding the parsed text, or null when the text does not parse. */
        fun fromJson(text: String?, objectFactory: ObjectFactory, type: Class<*>): Any? = try {
            // A null text, a parse error or a type that is not a JsonModel all land in the catch
            // and give null.
            val parsed = JSONObject(text!!)
            (objectFactory.get(type) as JsonModel).also { it.jsonObject = parsed }
        } catch (e: Exception) {
            null
        }
    }
}

class MappingIdResponse : JsonModel()
