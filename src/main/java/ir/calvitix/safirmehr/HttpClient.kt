package ir.calvitix.safirmehr

import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's own small HTTP client: GET requests over HttpURLConnection.
 */
object DefaultTimeouts {
    fun timeoutMillis(): Int = 30_000
}

class ClientBuilder {
    var connectTimeout: Int = DefaultTimeouts.timeoutMillis()
    // A GET sends no body, so nothing is written under this timeout.
    var writeTimeout: Int = DefaultTimeouts.timeoutMillis()
    var readTimeout: Int = DefaultTimeouts.timeoutMillis()
}

class HttpClient(builder: ClientBuilder) {
    val connectTimeout = builder.connectTimeout
    val readTimeout = builder.readTimeout
}

object HeaderValidator {
    private const val SEPARATORS = "\"(),/:;<=>?@[\\]{}"

    /**
     * A header name is a non-empty token: visible ASCII without separators.
     */
    fun checkName(name: String) {
        require(name.isNotEmpty()) { "header name is empty" }
        name.forEachIndexed { i, c ->
            require(c in '!'..'~' && c !in SEPARATORS) { "Unexpected char ${c.code} at $i in header name: $name" }
        }
    }

    /**
     * A header value holds tabs and visible ASCII with spaces, and no line breaks.
     */
    fun checkValue(value: String, name: String) {
        value.forEachIndexed { i, c ->
            require(c == '\t' || c in ' '..'~') { "Unexpected char ${c.code} at $i in $name value" }
        }
    }
}

class HeadersBuilder(expectedCount: Int) {
    internal val values = LinkedHashMap<String, String>(expectedCount)

    fun set(name: String, value: String): HeadersBuilder {
        values[name] = value
        return this
    }
}

class Request(val url: String, val headers: Map<String, String>)

class RequestBuilder(expectedHeaders: Int) {
    private var url: String? = null
    val headers = HeadersBuilder(expectedHeaders)

    fun url(url: String): RequestBuilder {
        this.url = url
        return this
    }

    fun build(): Request = Request(checkNotNull(url) { "url == null" }, headers.values.toMap())
}

class ResponseBody(private val text: String) {
    fun string(): String = text
}

class Response(val code: Int, val body: ResponseBody?)

class Call(private val client: HttpClient, private val request: Request) {
    /**
     * Blocks until the whole answer is read. A failed connection throws IOException.
     */
    fun execute(): Response {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = client.connectTimeout
            connection.readTimeout = client.readTimeout
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val code = connection.responseCode
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val body = stream?.use { ResponseBody(it.readBytes().toString(Charsets.UTF_8)) }
            return Response(code, body)
        } finally {
            connection.disconnect()
        }
    }
}
