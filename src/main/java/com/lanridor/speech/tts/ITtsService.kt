package com.lanridor.speech.tts

// 定义 TTS 服务接口
interface ITtsService {
    // 初始化服务（APP_ID 和 TOKEN）
    fun initialize(
        ttsAppId: String,
        ttsAppToken: String,
        ttsResource: String = "",
        language: String = "zh-CN"
    ): Boolean

    // 设置语音
    fun setVoice(voiceName: String): Boolean

    // 语音合成（一次性文本）
    fun speakOnce(text: String): Boolean

    // 流式合成（支持增量文本输入）
    fun speakStream(text: String): Boolean

    // 刷新流式合成
    fun flushStream(): Boolean

    // 是否使用内部播放器播放 speakOnce、speakStream 输出的音频
    fun setUseInternalPlayer(useInternalPlayer: Boolean)

    // 停止
    fun stop(): Boolean

    // 音频数据回调接口
    fun addAudioDataListener(listener: AudioDataListener)
    /**
     * Pass the same instance that was given to addAudioDataListener to stop its callbacks.
     */
    fun removeAudioDataListener(listener: AudioDataListener)

    // 事件回调接口
    fun addListener(listener: TtsEventListener)
    /**
     * Counterpart of addListener; pass the instance that was registered earlier.
     */
    fun removeListener(listener: TtsEventListener)

    // 音频输出设备切换
    fun setAudioOutputDevice(device: AudioOutputDevice): Boolean

    // 释放资源
    fun release()
}
