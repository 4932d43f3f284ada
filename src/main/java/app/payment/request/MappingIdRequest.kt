/*
 * Builds the mapping-id body from the factory at construction; if merchantUserId is unset, the key
 * is left out, because org.json drops null puts.
 */
package app.payment.request

import app.sdk.core.ObjectFactory
import app.sdk.data.JsonModel

/** Asks the gateway for the merchant user's mapping id. */
class MappingIdRequest(objectFactory: ObjectFactory) : JsonModel() {
    init {
        put("merchantUserId", objectFactory.getValue("merchantUserId"))
    }
}
