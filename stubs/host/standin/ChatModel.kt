// Stand-in for an OpenAI-compatible chat endpoint (the chat model is not here): a local HTTP server
// on 127.0.0.1 answering POST {base}/chat/completions. A request without the right Bearer key gets
// 401; otherwise the answer is derived from the messages sent (the user's last message and the
// system prompt), in the chat-completions reply shape. Every request is kept for inspection.
package standin

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ChatModel(key: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The key it accepts; changing it revokes the old one. */
    @Volatile var apiKey = key

    /** The JSON bodies of the requests received, in order. */
    val requests = CopyOnWriteArrayList<JSONObject>()

    /** What to put in the app's openaiBaseUrl. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/v1/chat/completions") { exchange ->
            val (status, body) = try {
                val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
                requests.add(request)
                if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
                    401 to JSONObject().put("error", JSONObject().put("message", "Incorrect API key provided")
                        .put("type", "invalid_request_error"))
                } else {
                    200 to completion(request)
                }
            } catch (e: Exception) {
                400 to JSONObject().put("error", JSONObject().put("message", e.message ?: "bad request"))
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun completion(request: JSONObject): JSONObject {
        val messages = request.getJSONArray("messages")
        val byRole = (0 until messages.length()).map { messages.getJSONObject(it) }.groupBy { it.getString("role") }
        val question = byRole["user"]?.last()?.getString("content").orEmpty()
        val system = byRole["system"]?.firstOrNull()?.getString("content").orEmpty()
        val words = question.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val answer = "You said \"$question\" (${words.size} words)" +
            (if (system.isNotEmpty()) ", answering as: ${system.trimEnd('.')}" else "") + "."
        return JSONObject()
            .put("id", "chatcmpl-${requests.size}")
            .put("object", "chat.completion")
            .put("model", request.optString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("finish_reason", "stop")
                .put("message", JSONObject().put("role", "assistant").put("content", answer))))
    }

    override fun close() = server.stop(0)
}
