package com.peltelin.ble_service

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import standin.ChatModel
import standin.DartSide
import standin.SpeechHost

/** The voice agent: BleMediaService's keys → BleAgent; the earbud's wake word → recognition → chat model → speech. */
@RunWith(RobolectricTestRunner::class)
class BleAgentTest {
    private val app = EarbudApp()
    private val chat = ChatModel("chat-key")
    private val speech = SpeechHost.service()
    private val speechKeys = arrayOf("azureSpeechKey" to "speech-key", "azureSpeechRegion" to speech.url)
    private val chatKeys = arrayOf("openaiApiKey" to "chat-key", "openaiBaseUrl" to chat.baseUrl,
        "openaiModel" to "standin-chat", "systemPrompt" to "Answer briefly.")

    @Before
    fun setUp() = SpeechHost.network(app.activity, true)

    @After
    fun tearDown() {
        BleService.removeCallback(BleAgent)
        EarbudApp.tearDown()
        chat.close()
        SpeechHost.stop()
    }

    private fun intent(vararg extras: Pair<String, String>) =
        Intent(app.activity, BleMediaService::class.java).apply { extras.forEach { (k, v) -> putExtra(k, v) } }
    private fun logs(text: String) = ShadowLog.getLogsForTag("BleMediaService").count { it.msg == text }
    private fun await(what: String, ms: Long = 15_000, condition: () -> Boolean) = assertTrue(what, DartSide.waitFor(ms, condition))
    /** The texts the speech service was asked to speak, after the TTS helper's warm-up ("."). */
    private fun spoken() = speech.log.filter { it.startsWith("ssml ") }.drop(1)
    /** The codec-close commands (0x05 0x00) the earbud got. */
    private fun closes() = app.earbud.commands.count { it[1] == 0x05.toByte() && it[3] == 0.toByte() }

    private fun startAgent() {
        app.connect()
        app.earbud.toneMs = 600
        Robolectric.buildService(BleMediaService::class.java, intent(*speechKeys, *chatKeys)).create().startCommand(0, 1)
        assertEquals(1, logs("语音交互代理初始化成功"))
    }

    @Test
    fun initialisesOnceBothKeysAreThereRetryingOnTheNextStartCommand() {
        val service = Robolectric.buildService(BleMediaService::class.java, intent(*speechKeys)).create().startCommand(0, 1)
        assertEquals(1, logs("语音代理初始化失败: API密钥未配置"))
        assertEquals(0, logs("开始初始化ChatAgent"))
        // The speech key kept from the first start and the chat key of the second make it whole.
        service.withIntent(intent(*chatKeys)).startCommand(0, 2)
        assertEquals(1, logs("语音交互代理初始化成功"))
        service.withIntent(intent()).startCommand(0, 3)
        assertEquals(1, logs("开始初始化ChatAgent"))
    }

    @Test
    fun wakeWordQuestionGoesToTheChatModelAndTheAnswerIsSpoken() {
        startAgent()
        app.earbud.notifyWakeup()
        await("answer spoken") { spoken().isNotEmpty() }
        val request = chat.requests.single()
        assertEquals("standin-chat", request.getString("model"))
        val messages = request.getJSONArray("messages")
        assertEquals("system" to "Answer briefly.", messages.getJSONObject(0).let { it.getString("role") to it.getString("content") })
        val (role, question) = messages.getJSONObject(1).let { it.getString("role") to it.getString("content") }
        assertEquals("user", role)
        // The earbud's 600 ms tone, decoded and recognised by the speech service.
        assertTrue(question, question.matches(Regex("sound of 6\\d0 ms at -15 dB")))
        // The chat model's answer quotes the question and the system prompt.
        assertTrue(spoken().single(), spoken().single().contains("\"$question\"") && "Answer briefly" in spoken().single())
        await("codec closed") { closes() == 1 && !app.earbud.isStreaming }
    }

    @Test
    fun turnsEndingWithoutAnAnswerLeaveTheNextWakeWordWorking() {
        startAgent()
        // Nothing said after the wake word: listening ends on its own, nothing is asked.
        app.earbud.toneMs = 0
        app.earbud.notifyWakeup()
        await("listening given up", 12_000) { closes() == 1 }
        assertEquals(0, chat.requests.size)

        // The chat model refuses the key (401): no speech.
        app.earbud.toneMs = 600
        chat.apiKey = "rotated"
        app.earbud.notifyWakeup()
        await("question refused") { closes() == 2 && chat.requests.size == 1 }
        DartSide.run(500)
        assertEquals(emptyList<String>(), spoken())

        chat.apiKey = "chat-key"
        app.earbud.notifyWakeup()
        await("answer spoken") { spoken().size == 1 }
        assertEquals(2, chat.requests.size)
    }

    @Test
    fun withNoSystemPromptGivenTheChatModelGetsAnEmptyOne() {
        app.connect()
        app.earbud.toneMs = 600
        val keys = chatKeys.filter { it.first != "systemPrompt" }.toTypedArray()
        Robolectric.buildService(BleMediaService::class.java, intent(*speechKeys, *keys)).create().startCommand(0, 1)
        app.earbud.notifyWakeup()
        await("answer spoken") { spoken().isNotEmpty() }
        assertEquals("", chat.requests.single().getJSONArray("messages").getJSONObject(0).getString("content"))
    }
}
