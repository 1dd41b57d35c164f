/*
 * Logs the recognized text of a speech recognition event, then hands that text to
 * processTranslationAndSynthesis and suspends until it returns.
 */
package com.peltelin.azure_speech

import android.util.Log
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs

@Suppress("unused")
private suspend fun IntegratedSpeechTranslationService.handleRecognizedSpeech(event: SpeechRecognitionEventArgs) {
    Log.d("IntegratedSpeechService", "触发翻译流程: ${event.result.text}")
    processTranslationAndSynthesis(event.result.text)
}
