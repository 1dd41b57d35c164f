// Replacement for the JieLi audio-decode SDK: stream encode callback, one Opus packet per 20 ms frame.
package com.jieli.jl_audio_decode.callback

interface OnEncodeStreamCallback {
    fun onStart()
    fun onEncodeStream(data: ByteArray?)
    fun onComplete(outPath: String?)
    fun onError(code: Int, message: String?)
}
