// Replacement for the JieLi audio-decode SDK (not served by any registry here): file decode callback.
package com.jieli.jl_audio_decode.callback

interface OnStateCallback {
    fun onStart()
    fun onComplete(outFilePath: String?)
    fun onError(code: Int, message: String?)
}
