/*
 * Both request and post end in send, which runs on the IO dispatcher and turns each outcome into
 * an ApiResponse. A POST differs only in writing a body first.
 */
package app.network.request

import app.network.ApiResponse
import app.network.helper.ApiClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The gateway's GET and POST; a call that fails on the way gives response code -1. */
object ApiRequests {
    /** A GET. The callers' leading flags are taken as given and change nothing here. */
    suspend fun request(flags: Int, client: ApiClient, url: String, headers: Map<String, String>?): ApiResponse =
        send(client, url, null, headers)

    suspend fun post(client: ApiClient, url: String, body: String, headers: Map<String, String>?): ApiResponse =
        send(client, url, body, headers)

    /**
     * A null body leaves the connection on its default GET method.
     */
    private suspend fun send(client: ApiClient, url: String, body: String?, headers: Map<String, String>?) =
        withContext(Dispatchers.IO) {
            try {
                val connection = client.open(url)
                headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    // Kotlin's toByteArray writes the body as UTF-8.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // Reading responseCode sends the request and waits for the status line.
                val code = connection.responseCode
                val success = code in 200..299
                // Bodies of non-2xx answers come from errorStream, which can be null and then
                // leaves text null.
                val stream = if (success) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }
                connection.disconnect()
                // An empty body reads as null, the same as no body; for example, a 204 gives
                // isSuccess true with response null.
                ApiResponse(success, code, text?.ifEmpty { null })
            } catch (e: IOException) {
                // MalformedURLException is an IOException too, so a bad URL also ends here with
                // -1.
                ApiResponse(false, -1, null)
            }
        }
}
