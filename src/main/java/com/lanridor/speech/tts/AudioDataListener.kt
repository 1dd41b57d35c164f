/*
 * Callback through which a listener receives audio data as a raw byte array.
 */
package com.lanridor.speech.tts

interface AudioDataListener {
    fun onAudioData(data: ByteArray)
}
