/*
 * Serves JSON on a free loopback port via a handler returning Reply; thrown exceptions become 400
 * messages, and extensions give the URL, path segments and decoded query.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** The HTTP helper that both stand-ins share: a JSON server on loopback with a free port. */
class Reply(val status: Int, val body: String = "")

fun serve(handler: (HttpExchange, String) -> Reply): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
        val body = exchange.requestBody.readBytes().decodeToString()
        val reply = runCatching { handler(exchange, body) }
            .getOrElse { Reply(400, """{"message":"${it.message.orEmpty().replace("\"", "'")}"}""") }
        val bytes = reply.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    server.start()
    return server
}

fun HttpServer.url() = "http://${address.hostString}:${address.port}/"

/** The request's path segments and its decoded query parameters. */
fun HttpExchange.segments() = requestURI.path.trim('/').split('/')

fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { it.substringBefore('=').decode() to it.substringAfter('=', "").decode() }

private fun String.decode() = URLDecoder.decode(this, "UTF-8")
