/*
 * Sends HTTP requests over HttpURLConnection and hands back each reply body as a Result.
 * executeRequest does the work: it opens a connection through connectionFactory, applies the
 * current timeouts, sets JSON defaults and then the caller's headers, writes any body, and reads
 * either the success or the error stream. get and post wrap it with JsonConverter decoding, and
 * postBinary wraps it with an octet-stream content type. The timeout fields and connectionFactory
 * are shared mutable state that every later request reads.
 */
package sdk.network.data.remote.network

import androidx.annotation.Keep
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.Result
import sdk.network.JsonConverter
import sdk.network.data.remote.doh.DnsOverHttpClient

/**
 * Internal HIVE backend HTTP client.
 *
 * This object is annotated with `@Keep` to prevent R8/ProGuard from renaming
 * or removing it.
 */
@Keep
object HiveApiClient {

    internal var connectTimeoutMs: Int = 15_000
    private const val DEFAULT_CONNECT_TIMEOUT_MS = 15_000

    internal var readTimeoutMs: Int = 30_000
    private const val DEFAULT_READ_TIMEOUT_MS = 30_000

    internal var dnsClient: DnsOverHttpClient = DnsOverHttpClient()
    /**
     * executeRequest obtains every connection only through this function, so replacing it changes
     * how all later requests connect.
     */
    internal var connectionFactory: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection }

    private fun isIPAddress(host: String): Boolean {
        return Regex("^(\\d{1,3}\\.){3}\\d{1,3}$").matches(host) || host.contains(":")
    }

    fun executeRequest(
        urlString: String,
        method: String = "GET",
        headers: Map<String, String>? = null,
        body: ByteArray? = null
    ): Result<String> {
        var openedConnection: HttpURLConnection? = null
        return try {
            val url = URL(urlString)
            val connection = connectionFactory(url)
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.doInput = true
            // Defaults are set only when the factory's connection lacks them. Caller headers are
            // applied afterwards and overwrite any key they repeat.
            if (connection.getRequestProperty("Content-Type") == null) {
                connection.setRequestProperty("Content-Type", "application/json")
            }
            if (connection.getRequestProperty("Accept") == null) {
                connection.setRequestProperty("Accept", "application/json")
            }
            headers?.forEach { (k, v) ->
                connection.setRequestProperty(k, v)
            }
            // A body is written only for POST or PUT, and with other methods the bytes are
            // ignored. doOutput must be set before the stream is opened, and the write must
            // precede reading responseCode, because that read completes the request.
            if (body != null && (method == "POST" || method == "PUT")) {
                connection.doOutput = true
                BufferedOutputStream(connection.outputStream).use { os ->
                    os.write(body)
                    os.flush()
                }
            }
            // Only a fully configured connection is disconnected afterwards
            openedConnection = connection
            // A status from 200 to 299 reads inputStream; anything else reads errorStream, which
            // may be null, giving a message such as "HTTP 404: null".
            val responseCode = connection.responseCode
            if (responseCode in 200..299) {
                val result = connection.inputStream.bufferedReader().use(BufferedReader::readText)
                Result.success(result)
            } else {
                val errorStream = connection.errorStream?.bufferedReader()?.use(BufferedReader::readText)
                Result.failure(RuntimeException("HTTP $responseCode: $errorStream"))
            }
        } catch (e: Exception) {
            // Malformed URLs, connection failures and timeouts are all returned as a failure
            // instead of propagating.
            Result.failure(e)
        } finally {
            openedConnection?.disconnect()
        }
    }

    fun <T> get(url: String, responseClass: Class<T>, headers: Map<String, String>? = null): Result<T> {
        return executeRequest(url, "GET", headers).mapCatching { JsonConverter.fromJson(it, responseClass) }
    }

    fun <T> post(
        url: String,
        body: Any?,
        responseClass: Class<T>,
        headers: Map<String, String>? = null
    ): Result<T> {
        // A null body sends no bytes; otherwise the object is serialized to JSON text and encoded
        // as bytes before the request starts.
        val bodyBytes = body?.let { JsonConverter.toJsonString(it).toByteArray() }
        return executeRequest(url, "POST", headers, bodyBytes).mapCatching { JsonConverter.fromJson(it, responseClass) }
    }

    fun postBinary(url: String, body: ByteArray, headers: Map<String, String>? = null): Result<String> {
        // Example: caller headers holding Content-Type text/plain replace this entry, and
        // whichever value remains then overrides the application/json default inside
        // executeRequest.
        val mergedHeaders = mutableMapOf<String, String>(
            "Content-Type" to "application/octet-stream"
        )
        if (headers != null) {
            mergedHeaders.putAll(headers)
        }
        return executeRequest(url, "POST", mergedHeaders, body)
    }
}
