/*
 * Callback through which a listener receives each TtsEvent, with its type and parameters.
 */
package com.lanridor.speech.tts

/** 事件监听接口 */
interface TtsEventListener {
    fun onEvent(event: TtsEvent)
}
