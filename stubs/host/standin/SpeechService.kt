// Stand-in for the Azure Speech service: the websocket service (subprotocol USP) that the real Speech
// SDK talks to when its SpeechConfig comes from fromHost(ws://127.0.0.1:PORT, key). Listens on
// 127.0.0.1 on a free port. Its answers come from what it receives:
// - recognition (/speech/...): it finds the stretches of sound in the PCM it is sent and answers each
//   with hypotheses while it goes on and a phrase when it ends, telling the stretch's length and
//   loudness ("sound of 600 ms at -9 dB"); the end of the audio ends the turn;
// - synthesis (/cognitiveservices/websocket/v1): it reads the SSML (malformed SSML closes the socket
//   with 1007, as the service refuses it) and answers with PCM holding a tone per character of its
//   text, at the rate the synthesis context asks for and the prosody's volume.
// A connection without a key is refused.
package standin

import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.protocols.IProtocol
import org.java_websocket.protocols.Protocol
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import org.w3c.dom.Element
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class SpeechService : WebSocketServer(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0),
    listOf<Draft>(Draft_6455(emptyList(), listOf<IProtocol>(Protocol("USP"), Protocol(""))))) {
    private val started = CountDownLatch(1)
    /** What arrived, one line a message (path and request id), for a run's log. */
    val log: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    /** How long the service takes to answer an SSML, in ms (a slow synthesis). */
    @Volatile var synthesisDelayMs = 0L

    val url get() = "ws://127.0.0.1:$port"

    fun begin(): SpeechService {
        isReuseAddr = true
        start()
        check(started.await(10, TimeUnit.SECONDS)) { "speech service did not start" }
        return this
    }

    override fun onStart() = started.countDown()

    override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft, request: ClientHandshake): ServerHandshakeBuilder {
        if (request.getFieldValue("Ocp-Apim-Subscription-Key").isEmpty())
            throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "no subscription key")
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val path = handshake.resourceDescriptor
        log.add("open $path")
        conn.setAttachment(if (path.startsWith("/cognitiveservices/websocket")) Synthesis(conn) else Recognition(conn, path))
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val (head, body) = message.split("\r\n\r\n", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val headers = headers(head)
        log.add("text ${headers["path"]}")
        conn.getAttachment<Exchange>().text(headers, body)
    }

    override fun onMessage(conn: WebSocket, bytes: ByteBuffer) {
        val size = bytes.order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xFFFF
        val head = ByteArray(size).also { bytes.get(it) }
        val payload = ByteArray(bytes.remaining()).also { bytes.get(it) }
        conn.getAttachment<Exchange>().audio(headers(String(head)), payload)
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) { log.add("close $code") }
    override fun onError(conn: WebSocket?, ex: Exception) { log.add("error $ex") }

    private fun headers(head: String) = head.split("\r\n").filter { ':' in it }
        .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }

    private interface Exchange {
        fun text(headers: Map<String, String>, body: String)
        fun audio(headers: Map<String, String>, payload: ByteArray) {}
    }

    private fun WebSocket.reply(requestId: String, path: String, json: Any) = send("X-RequestId:$requestId\r\n" +
        "Path:$path\r\nContent-Type:application/json; charset=utf-8\r\n\r\n$json")

    /** Recognition: finds stretches of sound in 10 ms frames; a pause of [pauseMs] ends one. */
    private inner class Recognition(private val conn: WebSocket, path: String) : Exchange {
        private val query = path.substringAfter('?', "").split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        /** The detected language: the first candidate the client names, or its language. */
        private val language = (query["lidEnabled"] ?: query["language"] ?: "en-US").substringBefore(',')
        private val pauseMs = 300
        private var requestId = ""
        private var rate = 16000
        private var turnOpen = false
        private val pending = ByteArrayOutputStream()
        private var position = 0L  // samples of this turn seen
        private var start = -1L    // first sample of the stretch of sound, -1 when none
        private var end = 0L       // sample after its last loud frame
        private var squares = 0.0  // of its loud frames' samples
        private var loud = 0L
        private var told = 0L      // its length at the last hypothesis
        private var phrases = 0

        override fun text(headers: Map<String, String>, body: String) {
            headers["x-requestid"]?.let { requestId = it }
        }

        override fun audio(headers: Map<String, String>, payload: ByteArray) {
            headers["x-requestid"]?.let { requestId = it }
            var pcm = payload
            if (payload.size >= 44 && String(payload, 0, 4) == "RIFF") {
                rate = ByteBuffer.wrap(payload, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int
                pcm = payload.copyOfRange(44, payload.size)
            }
            if (!turnOpen) {
                turnOpen = true
                conn.reply(requestId, "turn.start", """{"context":{"serviceTag":"standin-$requestId"}}""")
            }
            if (payload.isEmpty()) return endTurn()
            pending.write(pcm)
            val frame = rate / 100 * 2
            val bytes = pending.toByteArray()
            val whole = bytes.size / frame * frame
            for (at in 0 until whole step frame) frame(ByteBuffer.wrap(bytes, at, frame).order(ByteOrder.LITTLE_ENDIAN))
            pending.reset()
            pending.write(bytes, whole, bytes.size - whole)
        }

        private fun frame(samples: ByteBuffer) {
            val n = samples.remaining() / 2
            var sum = 0.0
            repeat(n) { val s = samples.short / 32768.0; sum += s * s }
            if (sqrt(sum / n) > 0.01) {
                if (start < 0) {
                    start = position; squares = 0.0; loud = 0; told = 0
                    if (phrases == 0) conn.reply(requestId, "speech.startDetected", JSONObject().put("Offset", ticks(position)))
                }
                squares += sum; loud += n; end = position + n
                if (end - start - told >= rate * 3 / 10) {
                    told = end - start
                    conn.reply(requestId, "speech.hypothesis", JSONObject().put("Text", describe())
                        .put("Offset", ticks(start)).put("Duration", ticks(told)))
                }
            } else if (start >= 0 && position + n - end >= rate * pauseMs / 1000) phrase()
            position += n
        }

        private fun describe() = "sound of ${(end - start) * 1000 / rate} ms at ${(20 * log10(sqrt(squares / loud))).roundToInt()} dB"

        private fun phrase() {
            conn.reply(requestId, "speech.phrase", JSONObject().put("RecognitionStatus", "Success")
                .put("DisplayText", describe()).put("Offset", ticks(start)).put("Duration", ticks(end - start))
                .put("PrimaryLanguage", JSONObject().put("Language", language).put("Confidence", "High")))
            phrases++
            start = -1
        }

        private fun endTurn() {
            if (start >= 0) phrase()
            conn.reply(requestId, "speech.endDetected", JSONObject().put("Offset", ticks(position)))
            conn.reply(requestId, "turn.end", "{}")
            turnOpen = false; position = 0; phrases = 0; pending.reset()
        }

        private fun ticks(samples: Long) = samples * 10_000_000 / rate
    }

    /** Synthesis: the SSML's text, a 40 ms tone a character (silence for a space). */
    private inner class Synthesis(private val conn: WebSocket) : Exchange {
        private var rate = 16000

        override fun text(headers: Map<String, String>, body: String) {
            val requestId = headers["x-requestid"] ?: ""
            when (headers["path"]) {
                "synthesis.context" -> Regex("(\\d+)khz").find(body)?.let { rate = it.groupValues[1].toInt() * 1000 }
                "ssml" -> {
                    val root = try {
                        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body.byteInputStream()).documentElement
                    } catch (e: Exception) {
                        return conn.close(CloseFrame.NO_UTF8, "Invalid SSML: ${e.message}")
                    }
                    val text = root.textContent.trim().replace(Regex("\\s+"), " ")
                    val prosody = root.getElementsByTagName("prosody").item(0) as Element?
                    val volume = prosody?.getAttribute("volume")?.removeSuffix("%")?.toDoubleOrNull() ?: 100.0
                    log.add("ssml \"$text\" volume $volume")
                    log.add("voice ${(root.getElementsByTagName("voice").item(0) as Element?)?.getAttribute("name")}")
                    Thread.sleep(synthesisDelayMs)
                    val pcm = ByteArrayOutputStream()
                    for (c in text) pcm.write(tone(40, if (c == ' ') 0.0 else 300.0 + c.code % 32 * 25, 0.3 * volume / 100, rate))
                    conn.reply(requestId, "turn.start", """{"context":{"serviceTag":"standin-$requestId"}}""")
                    pcm.toByteArray().asList().chunked(6400).forEach { conn.send(binary(requestId, it.toByteArray())) }
                    conn.reply(requestId, "turn.end", "{}")
                }
            }
        }

        private fun binary(requestId: String, payload: ByteArray): ByteArray {
            val head = "X-RequestId:$requestId\r\nPath:audio\r\nContent-Type:audio/x-wav".toByteArray()
            return ByteBuffer.allocate(2 + head.size + payload.size).putShort(head.size.toShort()).put(head).put(payload).array()
        }
    }

    companion object {
        /** [ms] of a sine at [hz] and [level] (0..1 of full scale; 0 Hz or level 0 is silence), 16-bit LE. */
        fun tone(ms: Int, hz: Double, level: Double, rate: Int = 16000): ByteArray {
            val buffer = ByteBuffer.allocate(rate * ms / 1000 * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until rate * ms / 1000) buffer.putShort((level * 32767 * sin(2 * PI * hz * i / rate)).roundToInt().toShort())
            return buffer.array()
        }

        /** Stretches of [ms, level] of a 440 Hz tone, as PCM. */
        fun sound(stretches: List<Pair<Int, Double>>, rate: Int = 16000) =
            stretches.map { (ms, level) -> tone(ms, 440.0, level, rate) }.fold(ByteArray(0)) { a, b -> a + b }
    }
}
