/*
 * Opens HttpURLConnections with one timeout that covers both connecting and reading.
 */
package app.network.helper

import app.sdk.core.ObjectFactory
import java.net.HttpURLConnection
import java.net.URL

/** The HTTP client that the SDK's requests go through. */
class ApiClient(private val timeoutMs: Int) {
    fun open(url: String): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = timeoutMs
        readTimeout = timeoutMs
    }
}

object ApiHelperFactory {
    /**
     * The factory argument is not read, so every client waits 30000 ms, which is thirty seconds.
     */
    fun create(objectFactory: ObjectFactory): ApiClient = ApiClient(30000)
}
