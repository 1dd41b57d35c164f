// Replacement for the JieLi audio-decode SDK: raised when the codec cannot be made.
package com.jieli.jl_audio_decode.exceptions

class OpusException(message: String?, cause: Throwable? = null) : Exception(message, cause)
