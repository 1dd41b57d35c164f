/*
 * Synthesizes text into audio bytes held in memory. The text is first wrapped in SSML by
 * generateOptimizedSsml. A SpeechSynthesizer then writes the audio into a pull stream rather than
 * a speaker, and the result's audio data is returned. A thrown exception, a reason other than
 * SynthesizingAudioCompleted, or empty audio all yield null.
 */
package com.peltelin.azure_speech

import android.util.Log
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioOutputStream

@Suppress("unused")
private suspend fun IntegratedSpeechTranslationService.synthesizeTextToAudio(text: String): ByteArray? {
    return try {
        Log.d("IntegratedSpeechService", "开始纯音频合成: $text")
        val ssmlText = generateOptimizedSsml(text)
        // A pull stream keeps the audio off the device output, so the bytes come from
        // result.audioData.
        val audioOutputStream = AudioOutputStream.createPullStream()
        val audioConfig = AudioConfig.fromStreamOutput(audioOutputStream)
        val synthesizer = SpeechSynthesizer(speechConfig, audioConfig)
        try {
            // get() blocks the calling thread until synthesis finishes, even inside this suspend
            // function.
            val result = synthesizer.SpeakSsmlAsync(ssmlText).get()
            if (result?.reason == ResultReason.SynthesizingAudioCompleted) {
                val audioData = result.audioData
                // Empty audio is treated as failure, so callers receive either null or non-empty
                // bytes.
                if (audioData != null && audioData.isNotEmpty()) {
                    Log.d("IntegratedSpeechService", "纯音频合成成功，大小: ${audioData.size} 字节")
                    audioData
                } else null
            } else {
                Log.e("IntegratedSpeechService", "纯音频合成失败: ${result?.reason}")
                null
            }
        } finally {
            // Closes the synthesizer, its audio config and stream even when synthesis throws,
            // releasing their native resources.
            synthesizer.close()
            audioConfig.close()
            audioOutputStream.close()
        }
    } catch (e: Exception) {
        Log.e("IntegratedSpeechService", "纯音频合成异常", e)
        null
    }
}
