// Replacement for the JieLi audio-decode SDK: stream decode callback, one PCM frame per packet.
package com.jieli.jl_audio_decode.callback

interface OnDecodeStreamCallback {
    fun onStart()
    fun onDecodeStream(data: ByteArray?)
    fun onComplete(outPath: String?)
    fun onError(code: Int, message: String?)
}
