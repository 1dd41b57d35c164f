package com.lanridor.speech.tts

/** 音频输出设备枚举 */
enum class AudioOutputDevice {
    /**
     * DEFAULT leaves the output route to the system instead of forcing one.
     */
    DEFAULT,     // 系统默认
    HEADPHONES,  // 耳机
    SPEAKER      // 扬声器
}
