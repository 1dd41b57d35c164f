// Stand-in for the Volcengine TranslateText API (machine translation over HTTPS): a local HTTP server on
// 127.0.0.1 on a free port, answering POST /?Action=TranslateText&Version=2020-06-01&Region=..&Service=translate
// with a JSON body SourceLanguage, TargetLanguage, TextList. It checks the HMAC-SHA256 signature the client
// sends (headers X-Date, Authorization, Host) by signing the request it received again with the secret key of
// the access key named in the credential; a wrong key or signature gets 401 with ResponseMetadata.Error. The
// translation is made from the text: word by word through a small glossary into the target language (words
// it does not know, such as numbers, stay); a language outside the glossary gets the error shape
// (code -415, unsupported translation) with 200.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

class TranslationService(private val keys: Map<String, String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** What arrived: the headers (lower-case names) and the body of each request, and the answer's status. */
    data class Received(val headers: Map<String, String>, val body: String, val status: Int)
    val received = CopyOnWriteArrayList<Received>()

    /** The base URL to give as the client's endpoint. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            val (status, answer) = try { answer(exchange, body) } catch (e: Exception) { 200 to error("-400", "bad request: ${e.message}") }
            received.add(Received(exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }, body.decodeToString(), status))
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun answer(exchange: HttpExchange, body: ByteArray): Pair<Int, JSONObject> {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        if (exchange.requestMethod != "POST" || query["Action"] != "TranslateText" || query["Version"] != "2020-06-01" ||
            query["Service"] != "translate" || query["Region"].isNullOrEmpty()) return 200 to error("-400", "unknown action or version: $query")
        signatureError(exchange, query, body)?.let { return 401 to error(it.first, it.second) }

        val request = JSONObject(body.decodeToString())
        val source = request.getString("SourceLanguage")
        val target = request.getString("TargetLanguage")
        val texts = request.getJSONArray("TextList")
        if (source !in LANGUAGES || target !in LANGUAGES) return 200 to error("-415", "unsupported translation: $source -> $target")
        val list = JSONArray()
        for (i in 0 until texts.length()) list.put(JSONObject().put("Translation", translate(texts.getString(i), target)))
        return 200 to JSONObject().put("TranslationList", list).put("ResponseMetadata", metadata())
    }

    /** Null when the request is signed with the secret key of its access key; else the error's code and message. */
    private fun signatureError(exchange: HttpExchange, query: Map<String, String>, body: ByteArray): Pair<String, String>? {
        val h = exchange.requestHeaders
        val date = h.getFirst("X-Date") ?: return "MissingRequestInfo" to "X-Date is missing"
        val host = h.getFirst("Host") ?: return "MissingRequestInfo" to "Host is missing"
        val auth = Regex("HMAC-SHA256 Credential=([^/]*)/(\\d{8})/([^/]+)/([^/]+)/request, SignedHeaders=([^,]+), Signature=([0-9a-f]{64})")
            .matchEntire(h.getFirst("Authorization") ?: "") ?: return "InvalidAuthorization" to "Authorization is malformed"
        val (accessKey, day, region, service, signed, signature) = auth.destructured
        val secret = keys[accessKey] ?: return "InvalidAccessKey" to "the access key $accessKey does not exist"
        val at = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(date)
        if (abs(System.currentTimeMillis() - at.time) > 15 * 60_000) return "SignatureExpired" to "X-Date $date is too far from now"
        if (day != date.take(8) || region != query["Region"] || service != query["Service"] || signed != "host;x-date")
            return "InvalidCredential" to "the credential scope $day/$region/$service or signed headers $signed do not fit the request"
        val canonicalQuery = query.toSortedMap().map { (k, v) -> "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}" }.joinToString("&")
        val canonical = "${exchange.requestMethod}\n${exchange.requestURI.path}\n$canonicalQuery\nhost:$host\nx-date:$date\n\n$signed\n${sha256(body)}"
        val scope = "$day/$region/$service/request"
        val key = listOf(day, region, service, "request").fold(secret.toByteArray()) { k, part -> hmac(k, part) }
        val expected = hmac(key, "HMAC-SHA256\n$date\n$scope\n${sha256(canonical.toByteArray())}").hex()
        return if (expected == signature) null else "SignatureDoesNotMatch" to "the request signature does not match the one computed with the secret key"
    }

    private fun translate(text: String, target: String) = text.split(' ').joinToString(" ") { word ->
        GLOSSARY.firstOrNull { row -> row.values.any { it.equals(word, ignoreCase = true) } }?.get(target) ?: word
    }

    private fun metadata() = JSONObject().put("RequestId", "standin-${received.size}").put("Action", "TranslateText")
        .put("Version", "2020-06-01").put("Service", "translate")

    private fun error(code: String, message: String) =
        JSONObject().put("ResponseMetadata", metadata().put("Error", JSONObject().put("Code", code).put("Message", message)))

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).hex()
    private fun hmac(key: ByteArray, data: String) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data.toByteArray()) }
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    override fun close() = server.stop(0)

    companion object {
        val LANGUAGES = listOf("en", "zh", "de", "fr", "es", "ja")
        private val GLOSSARY = listOf(
            listOf("sound", "声音", "Klang", "son", "sonido", "音"),
            listOf("of", "的", "von", "de", "de", "の"),
            listOf("at", "在", "bei", "à", "en", "で"),
            listOf("hello", "你好", "hallo", "bonjour", "hola", "こんにちは"),
            listOf("world", "世界", "Welt", "monde", "mundo", "世界"),
            listOf("good", "好", "gut", "bon", "bueno", "良い"),
        ).map { LANGUAGES.zip(it).toMap() }
    }
}
