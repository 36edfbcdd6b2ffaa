/*
 * Stand-in for the portal's update endpoint, which can't be had here: an HTTP server on
 * 127.0.0.1 (an ephemeral port) that answers GET /api/CheckUpdate with the status and body it is
 * given, and records the request headers it got.
 */
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateServer(status: Int, body: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The headers of the last request, or null before one came. */
    @Volatile
    var requestHeaders: Headers? = null

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/CheckUpdate") { exchange ->
            requestHeaders = exchange.requestHeaders
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
