/*
 * Stand-in for the app's feed server (a server outside this project): an HTTP server on 127.0.0.1
 * that answers POST /notifications/background-sync from a JSON file, read again on every request so
 * that it can be edited while the server runs. The file holds the token, "enabled", the items, the
 * ids already read and the pending review (README.md gives its format). A page is the next three
 * items past the cursor, of which the unread ones are sent; a file that cannot be read answers 500.
 */
package stubs.feed

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class FeedServer(private val feedFile: File) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  init {
    server.createContext("/") { exchange -> exchange.use { respond(it) } }
  }

  val baseUrl: String
    get() = "http://127.0.0.1:${server.address.port}"

  fun start() = apply { server.start() }

  fun stop() = server.stop(0)

  private fun respond(exchange: HttpExchange) {
    val (status, body) = try {
      answer(exchange)
    } catch (e: Exception) {
      500 to JSONObject().put("error", e.toString())
    }
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
    if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/notifications/background-sync") {
      return 404 to JSONObject().put("error", "not_found")
    }
    val feed = JSONObject(feedFile.readText())
    if (exchange.requestHeaders.getFirst("Authorization") != "Bearer ${feed.getString("token")}") {
      return 401 to JSONObject().put("error", "unauthorized")
    }
    val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    val read = strings(feed.optJSONArray("read")).toSet()
    val items = feed.getJSONArray("items").let { array -> List(array.length()) { array.getJSONObject(it) } }
    val unreadIds = items.map { it.getString("id") }.filter { it !in read }.toSet()
    val cursor = if (request.isNull("cursor")) "" else request.getString("cursor")
    val start = cursor.trim().ifEmpty { "0" }.toInt().coerceIn(0, items.size)
    val end = minOf(start + PAGE_SIZE, items.size)
    val answer = JSONObject()
      .put("enabled", feed.optBoolean("enabled", true))
      .put("items", JSONArray(items.subList(start, end).filter { it.getString("id") in unreadIds }))
      .put("nextCursor", end.toString())
      .put("hasMore", end < items.size)
      .put("unreadCount", unreadIds.size)
      .put("stillUnreadActiveIds", JSONArray(strings(request.optJSONArray("activeNotificationIds")).filter { it in unreadIds }))
    if (request.optBoolean("includePendingReview")) {
      feed.optJSONObject("pendingReview")?.let { answer.put("pendingReview", it) }
    }
    return 200 to answer
  }

  private fun strings(array: JSONArray?) = List(array?.length() ?: 0) { array!!.getString(it) }

  private companion object {
    const val PAGE_SIZE = 3
  }
}
