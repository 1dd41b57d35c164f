package com.lanridor.speech.tts

/** TTS 事件数据 */
data class TtsEvent(
    val type: TtsEventType,
    val params: Map<String, Any> = emptyMap()
)
