package com.lanridor.speech.tts

/** TTS 事件类型枚举 */
enum class TtsEventType {
    /**
     * Synthesis and playback stages each report their own start and end.
     */
    SYNTHESIS_STARTED,     // 合成开始
    SYNTHESIS_COMPLETED,   // 合成完成
    SYNTHESIS_CANCELED,    // 合成取消
    PLAYBACK_STARTED,      // 播放开始
    PLAYBACK_COMPLETED,    // 播放完成
    ERROR                  // 错误
}
