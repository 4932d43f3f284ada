/*
 * Carries an ingestion batch's token and event strings; the header follows the current
 * isOBearerToken setting.
 */
package ingest

import app.sdk.core.ObjectFactory
import app.sdk.util.SdkUtils

class IngestRequest(val token: String, val events: Array<String>, val objectFactory: ObjectFactory) {
    /** The Authorization header for the token, null when there is none. */
    val authorization: String?
        get() = SdkUtils.authorization(objectFactory, token)
}
